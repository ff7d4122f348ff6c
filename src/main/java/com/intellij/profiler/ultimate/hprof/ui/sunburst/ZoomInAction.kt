/*
 * A zoom action that multiplies the ring thickness by 1.25 on each run, so 80 becomes 100.
 */
package com.intellij.profiler.ultimate.hprof.ui.sunburst

import com.intellij.util.animation.Easing
import com.intellij.util.animation.JBAnimator
import javax.swing.Icon

class ZoomInAction(animator: JBAnimator, panel: SunburstPanel<*, *>, curve: Easing, text: String, icon: Icon?)
  : SunburstPanelZoomAction(panel, animator, curve, text, icon, 1.25)
