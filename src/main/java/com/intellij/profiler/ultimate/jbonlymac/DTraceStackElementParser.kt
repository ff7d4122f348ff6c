/*
 * Wraps the caching reader's DTrace parsing as a function from an id string to a stack element,
 * usable wherever a parser function is expected.
 */
package com.intellij.profiler.ultimate.jbonlymac

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.ultimate.model.JavaCachingStackElementReader

internal class DTraceStackElementParser(private val cachingStackElementReader: JavaCachingStackElementReader) :
  (String) -> BaseCallStackElement {
  override fun invoke(id: String): BaseCallStackElement = cachingStackElementReader.parseDTraceStackElement(id)
}
