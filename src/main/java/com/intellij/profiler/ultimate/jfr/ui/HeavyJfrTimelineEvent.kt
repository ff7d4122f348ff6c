/*
 * Timeline event that carries its own call-tree node, runs from start for duration, and serves as
 * its own content.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode

class HeavyJfrTimelineEvent(
  override val start: Long,
  top: CallTreeNode<out BaseCallStackElement>,
  override val kind: JfrTimelineEventKind,
  private val duration: Int = 0
) : JFRTimelineEvent() {

  /**
   * Widens the node's element type with an unchecked cast, so callers can treat it as
   * CallTreeNode<BaseCallStackElement>.
   */
  val top = top as CallTreeNode<BaseCallStackElement>

  override val content: JFRTimelineEvent
    get() = this

  override val end: Long
    get() = start + duration

  override fun toString(): String {
    return kind.tooltipText
  }
}
