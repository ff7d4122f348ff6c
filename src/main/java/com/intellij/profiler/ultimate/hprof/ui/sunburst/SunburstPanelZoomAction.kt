/*
 * The base of the zoom actions. Each run reads the sunburst's current ring thickness and works out
 * a target from it. It then gives the shared animator a 200 ms eased animation, which writes every
 * intermediate thickness back and repaints.
 */
package com.intellij.profiler.ultimate.hprof.ui.sunburst

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.util.animation.Easing
import com.intellij.util.animation.JBAnimator
import com.intellij.util.animation.animation
import javax.swing.Icon

/** Animates the sunburst's ring thickness to [target] of the current one (null: back to the default). */
abstract class SunburstPanelZoomAction(private val panel: SunburstPanel<*, *>, private val animator: JBAnimator, private val curve: Easing,
                                       text: String, icon: Icon?, private val target: Double?) : DumbAwareAction(text, null, icon) {
  override fun actionPerformed(e: AnActionEvent) {
    val from = panel.sunburst.thickness
    // For example, thickness 100 with target 1.25 animates to 125, and with target 0.8 to 80; a
    // null target ignores the current value.
    val to = target?.let { from * it } ?: SunburstPanel.DEFAULT_SIZE
    animator.animate(animation(from, to) {
      panel.sunburst.thickness = it
      // Without the repaint, the new thickness would not be shown until something else redraws the
      // panel.
      panel.sunburst.repaint()
    }.setEasing(curve).setDuration(200))
  }

  /**
   * The action's update runs on the EDT.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}
