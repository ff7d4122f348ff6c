/*
 * A zoom action with a null factor, so each run animates the ring thickness back to
 * SunburstPanel.DEFAULT_SIZE, whatever the thickness is now.
 */
package com.intellij.profiler.ultimate.hprof.ui.sunburst

import com.intellij.util.animation.Easing
import com.intellij.util.animation.JBAnimator
import javax.swing.Icon

class RestoreZoomAction(panel: SunburstPanel<*, *>, animator: JBAnimator, curve: Easing, text: String, icon: Icon?)
  : SunburstPanelZoomAction(panel, animator, curve, text, icon, null)
