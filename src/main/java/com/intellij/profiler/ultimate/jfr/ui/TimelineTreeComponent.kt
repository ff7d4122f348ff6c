/*
 * Gets the tree component from a timeline panel of thread nodes, as a function object that can be
 * passed wherever a panel-to-component mapping is expected.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.profiler.ui.threadview.UIVisibleThreadInfo
import com.intellij.profiler.ui.timeline.DefaultNode
import com.intellij.profiler.ui.timeline.TimelinePanel

import javax.swing.JComponent

internal object TimelineTreeComponent : (TimelinePanel<DefaultNode<UIVisibleThreadInfo>, *>) -> JComponent {
  override fun invoke(it: TimelinePanel<DefaultNode<UIVisibleThreadInfo>, *>): JComponent = it.treeComponent
}
