package com.intellij.profiler.ultimate.hprof.api

import org.jetbrains.annotations.Nls

/** A line of text among the objects of a view, e.g. that only the first results are shown. */
class MuiStub(@Nls val text: String) : MuiElement
