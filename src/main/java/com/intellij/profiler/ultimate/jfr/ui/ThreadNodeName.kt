/*
 * Gives the thread name shown for a timeline node, or an empty string when the node has no data or
 * no thread info.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.profiler.ui.threadview.UIVisibleThreadInfo
import com.intellij.profiler.ui.timeline.DefaultNode

internal object ThreadNodeName : (DefaultNode<UIVisibleThreadInfo>) -> String {
  override fun invoke(node: DefaultNode<UIVisibleThreadInfo>) = node.data?.threadInfo?.name ?: ""
}
