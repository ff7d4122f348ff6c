/*
 * Immutable value holding flags, an optional wall-clock interval and a start time in milliseconds.
 */
package com.intellij.profiler.ultimate.jfr

data class JfrContentsDescriptor(
    val areNativeStacksDevalued: Boolean,
    val isWinAsync: Boolean,
    val isJetBrainsRuntime: Boolean,
    val wallClockInterval: Int?,
    val hasFakeNativeEvents: Boolean,
    val startTimeMs: Long,
)
