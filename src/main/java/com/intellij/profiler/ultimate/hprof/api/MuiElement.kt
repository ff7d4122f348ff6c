package com.intellij.profiler.ultimate.hprof.api

/** Anything shown in the object views of a heap snapshot: instances, fields, array values, pages and stubs. */
interface MuiElement
