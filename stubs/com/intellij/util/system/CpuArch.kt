// Stand-in for the IntelliJ Platform: CpuArch (the architecture this JVM runs on)
package com.intellij.util.system

enum class CpuArch {
  X86, X86_64, ARM32, ARM64, OTHER, UNKNOWN;

  companion object {
    @JvmField val CURRENT: CpuArch = when (System.getProperty("os.arch").lowercase()) {
      "x86_64", "amd64" -> X86_64
      "i386", "x86" -> X86
      "aarch64", "arm64" -> ARM64
      "arm" -> ARM32
      "" -> UNKNOWN
      else -> OTHER
    }

    @JvmStatic fun isIntel64(): Boolean = CURRENT == X86_64
    @JvmStatic fun isArm64(): Boolean = CURRENT == ARM64
  }
}
