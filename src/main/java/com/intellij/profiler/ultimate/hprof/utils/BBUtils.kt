package com.intellij.profiler.ultimate.hprof.utils

import java.nio.file.OpenOption
import java.nio.file.StandardOpenOption

object BBUtils {
  /** Options of an index file that is written anew. */
  val REWRITE_TEMP: Array<OpenOption> =
    arrayOf(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.READ, StandardOpenOption.WRITE)
  /** Options of an index file that is kept when it already exists. */
  val REUSE: Array<OpenOption> = arrayOf(StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE)
}
