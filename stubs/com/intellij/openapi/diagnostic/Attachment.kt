// Stand-in for the IntelliJ Platform: Attachment (a named text or file attached to a logged error)
package com.intellij.openapi.diagnostic

import java.nio.file.Path

class Attachment(val path: String, val displayText: String, val file: Path? = null) {
  var isIncluded: Boolean = false

  constructor(path: String, file: Path, displayText: String) : this(path, displayText, file)
  constructor(path: String, throwable: Throwable) : this(path, throwable.stackTraceToString())
}
