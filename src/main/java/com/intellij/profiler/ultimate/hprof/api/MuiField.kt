package com.intellij.profiler.ultimate.hprof.api

import com.intellij.diagnostic.hprof.parser.Type

/** A field of a record; [value] is a boxed primitive, a [MuiInstance] or null, loaded on first use. */
class MuiField(val name: String, val type: Type, value: () -> Any?) : MuiElement {
  val value: Any? by lazy(value)
}
