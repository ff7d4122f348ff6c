/*
 * Runs one parser pass that feeds every record to all given visitors through a single composite
 * visitor, labelling the pass with the description.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.diagnostic.hprof.parser.HProfEventBasedParser
import com.intellij.diagnostic.hprof.parser.HProfVisitor
import com.intellij.diagnostic.hprof.visitors.CompositeVisitor

internal class ParseWithVisitors(
  private val visitors: Array<out HProfVisitor>,
  private val description: String
) : (HProfEventBasedParser) -> Unit {
  override fun invoke(parser: HProfEventBasedParser) {
    val visitor = CompositeVisitor(*visitors)
    parser.accept(visitor, description)
  }
}
