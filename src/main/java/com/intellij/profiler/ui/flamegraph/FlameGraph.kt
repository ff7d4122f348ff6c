package com.intellij.profiler.ui.flamegraph

/** A node of the flame graph: [content] is the call tree node it shows, [width] its share of the root (0..1). */
class FlameGraphNode<T>(val content: T, val parent: FlameGraphNode<T>?, val width: Double) {
  val children: MutableList<FlameGraphNode<T>> = ArrayList()
}

/** Work done in the background on every node before the flame graph paints its colors (e.g. finding project code). */
interface FlameChartColorsPreprocessor<T> {
  suspend fun preprocess(node: FlameGraphNode<T>)
}
