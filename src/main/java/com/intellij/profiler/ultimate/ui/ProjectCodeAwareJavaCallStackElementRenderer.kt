/*
 * Colors Java flame-chart frames by whether they come from project code, using one shared
 * JavaProjectCodeDetector. The preprocessor passes each Java call to the detector's suspending
 * preprocess step, and getColorScheme asks the same detector through isInProject, so both must be
 * given the same instance.
 */
package com.intellij.profiler.ultimate.ui

import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.ui.flamechart.FlameChartColorScheme
import com.intellij.profiler.ui.flamegraph.FlameChartColorsPreprocessor
import com.intellij.profiler.ui.flamegraph.FlameGraphNode
import com.intellij.profiler.ultimate.JavaCallStackElementRenderer
import com.intellij.profiler.ultimate.JavaFlameChartColorScheme
import com.intellij.profiler.ultimate.model.BaseJavaMethodCall

class ProjectCodeAwareJavaCallStackElementRenderer(
  private val project: Project,
  private val projectCodeDetector: JavaProjectCodeDetector
) : JavaCallStackElementRenderer() {
  override fun getColorScheme(node: BaseCallStackElement): FlameChartColorScheme {
    // Any frame that is not a Java method call is colored as native, before dumb mode is even
    // checked.
    if (node !is BaseJavaMethodCall) return JavaFlameChartColorScheme.NATIVE
    // In dumb mode project membership is not checked; everything is shown as library code
    return when {
      DumbService.isDumb(project) -> JavaFlameChartColorScheme.LIBRARY
      projectCodeDetector.isInProject(node) -> JavaFlameChartColorScheme.PROJECT
      else -> JavaFlameChartColorScheme.LIBRARY
    }
  }

  override fun colorsPreprocessor(): FlameChartColorsPreprocessor<CallTreeNode<BaseCallStackElement>>? =
    MyColorsPreprocessor(projectCodeDetector)

  class MyColorsPreprocessor(private val projectCodeDetector: JavaProjectCodeDetector) : FlameChartColorsPreprocessor<CallTreeNode<BaseCallStackElement>> {
    override suspend fun preprocess(node: FlameGraphNode<CallTreeNode<BaseCallStackElement>>) {
      // Nodes whose content has no data, or whose call is not a Java method call, are skipped
      // without preprocessing.
      val call = node.content
        .data?.call
      if (call is BaseJavaMethodCall) {
        projectCodeDetector.preprocess(call)
      }
    }
  }
}
