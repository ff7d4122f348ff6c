/*
 * Lists the native binaries with their base file names and the platforms each is shipped for.
 * Linux and macOS get the profiler library and jattach; Windows gets dbghelp and the symbol
 * resolver. hasExtension is false only for jattach.
 */
package com.intellij.profiler.ultimate.async.extractor

import com.intellij.profiler.ultimate.async.extractor.AgentPlatform.*

/** The native binaries the profiler uses, and the platforms each exists for. */
enum class AsyncProfilerLibrary(val libraryName: String, val hasExtension: Boolean, val availablePlatforms: Set<AgentPlatform>) {
  ASYNC_PROFILER("libasyncProfiler", true, setOf(LINUX_X64, LINUX_AARCH64, MACOS_X64, MACOS_M1)),
  JATTACH("jattach", false, setOf(LINUX_X64, LINUX_AARCH64, MACOS_X64, MACOS_M1)),
  DBGHELP("dbghelp", true, setOf(WINDOWS_X64, WINDOWS_AARCH64)),
  JNI_SYMBOLS_RESOLVER("libjnisymbolsresolver", true, setOf(WINDOWS_X64, WINDOWS_AARCH64)),
}
