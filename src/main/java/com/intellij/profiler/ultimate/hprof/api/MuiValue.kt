package com.intellij.profiler.ultimate.hprof.api

/** The value at [index] of an array. */
class MuiValue<T>(val index: Int, val value: T) : MuiElement
