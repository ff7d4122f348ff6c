// Stand-in for the IntelliJ Platform: JavaTargetParameter, a JVM parameter whose paths are resolved on the target
package com.intellij.execution.target.java

class JavaTargetParameter private constructor(private val localParameter: String) {
  /** The parameter as the local machine sees it (paths are local ones). */
  fun toLocalParameter(): String = localParameter

  override fun toString() = localParameter

  /** [uploadPaths] and [downloadPaths] are the local files the target needs and makes; locally they stay where they are. */
  @Suppress("UNUSED_PARAMETER")
  class Builder(uploadPaths: Set<String> = emptySet(), downloadPaths: Set<String> = emptySet()) {
    private val text = StringBuilder()

    fun fixed(value: String) = apply { text.append(value) }
    /** A local path, which becomes the target's path for it (the same one locally). */
    fun resolved(localPath: String) = apply { text.append(localPath) }
    fun build() = JavaTargetParameter(text.toString())
  }

  companion object {
    @JvmStatic fun fixed(parameter: String) = JavaTargetParameter(parameter)
  }
}
