/*
 * A scroll pane around the sunburst that handles zoom gestures by changing the thickness of the
 * rings instead of scaling the view.
 */
package com.intellij.profiler.ultimate.hprof.ui.sunburst

import com.intellij.profiler.ui.sunburst.Sunburst
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.ZoomableViewport
import java.awt.Point

/** Holds the sunburst; zooming changes the sunburst's ring thickness. */
class SunburstZoomableViewport(private val sunburst: Sunburst<SunburstPanelElement>) : JBScrollPane(sunburst), ZoomableViewport {
  override fun magnificationStarted(at: Point) = Unit

  override fun magnificationFinished(magnification: Double) = magnify(magnification)

  override fun magnify(magnification: Double) {
    // Example: thickness 20 with magnification 0.5 becomes 30; the result is kept between 2 and
    // 200, so repeated gestures cannot make the rings vanish or grow without bound.
    sunburst.thickness = (sunburst.thickness * (1 + magnification)).coerceIn(2.0, 200.0)
    sunburst.repaint()
  }
}
