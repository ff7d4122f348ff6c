/*
 * Names the operating-system and CPU combinations that native profiler binaries are built for,
 * each with a directory name and a readable label. The current machine is detected from the OS and
 * CPU, and a target platform is mapped to one of these values.
 */
package com.intellij.profiler.ultimate.async.extractor

import com.intellij.execution.Platform
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.system.CpuArch

enum class AgentPlatform(val platformName: String, @NlsSafe val readableName: String) {
    WINDOWS_X64("windows", "Windows, x86_64"),
    WINDOWS_AARCH64("windows-aarch64", "Windows, aarch64"),

    LINUX_X64("linux", "Linux, x86_64"),
    LINUX_AARCH64("linux-aarch64", "Linux, aarch64"),

    MACOS_X64("macos", "Mac OS X, x86_64"),
    /**
     * Both macOS entries share the platform name "macos", so both resolve to the same binary
     * directory and cache key.
     */
    MACOS_M1("macos", "Apple M1"),

    OTHER_LOCAL("SystemInfo.OS_NAME", SystemInfo.OS_NAME + ", " + SystemInfo.OS_ARCH);

    companion object {
        /**
         * A remote target maps only to an x86_64 variant, so UNIX always becomes LINUX_X64; null
         * means the local machine.
         */
        fun from(platform: Platform?) = when (platform) {
            Platform.WINDOWS -> WINDOWS_X64
            Platform.UNIX -> LINUX_X64
            null -> local()
        }

        /**
         * The first matching check wins, and any OS or CPU not listed here falls through to
         * OTHER_LOCAL.
         */
        fun local(): AgentPlatform = when {
            SystemInfo.isWindows && CpuArch.isIntel64() -> WINDOWS_X64
            SystemInfo.isWindows && CpuArch.isArm64() -> WINDOWS_AARCH64
            SystemInfo.isLinux && CpuArch.isIntel64() -> LINUX_X64
            SystemInfo.isLinux && CpuArch.isArm64() -> LINUX_AARCH64
            SystemInfo.isMac && CpuArch.isIntel64() -> MACOS_X64
            SystemInfo.isMac && CpuArch.isArm64() -> MACOS_M1
            else -> OTHER_LOCAL
        }
    }
}
