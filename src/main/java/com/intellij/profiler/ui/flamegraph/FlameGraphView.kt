// Plain stand-in for the heavy flame graph view: shows its data as a tree of frames in their flame chart colors, with each frame's
// share of the root; chains of frames that a FlameGraphNodesGrouper folds are shown as one node.
package com.intellij.profiler.ui.flamegraph

import com.intellij.openapi.application.ApplicationManager
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import com.intellij.profiler.ui.BaseCallStackElementRenderer
import com.intellij.profiler.ui.LazyTreeModel
import com.intellij.profiler.ui.flamechart.ColorType
import com.intellij.profiler.ui.grouping.FlameGraphNodesGrouper
import com.intellij.profiler.ui.grouping.FoldingNodesGroup
import kotlinx.coroutines.runBlocking
import java.awt.Component
import javax.swing.JTree
import javax.swing.tree.DefaultTreeCellRenderer

/**
 * Displays the flame graph data as a lazily built tree. Row widths are measured against the root's
 * value, and folded chains are tracked per shown node.
 */
internal class FlameGraphView(root: CallTreeNode<BaseCallStackElement>, private val renderer: BaseCallStackElementRenderer) : JTree() {
  private class Folded(val group: FoldingNodesGroup<BaseCallStackElement>)

  /**
   * FlameGraphNode does not override equals, so entries are looked up by node identity.
   */
  private val folds = HashMap<FlameGraphNode<CallTreeNode<BaseCallStackElement>>, Folded>()
  private val rootNode = FlameGraphNode(root, null, 1.0)

  @Suppress("UNCHECKED_CAST")
  private fun children(node: FlameGraphNode<CallTreeNode<BaseCallStackElement>>): List<FlameGraphNode<CallTreeNode<BaseCallStackElement>>> {
    /**
     * For example, a root value of 400 gives a child of value 100 a width of 0.25. A root value of
     * 0 or below is treated as 1.
     */
    val total = rootNode.content.value.coerceAtLeast(1).toDouble()
    return node.content.children.sortedByDescending { it.value }.map { child ->
      val group = FlameGraphNodesGrouper.group(child)
      // A folded chain is shown as its last node, so expanding it lists the last node's children.
      // Its width, however, is still taken from the chain's first node.
      val shown = (group?.last ?: child) as CallTreeNode<BaseCallStackElement>
      FlameGraphNode(shown, node, child.value / total).also {
        // The LazyTreeModel calls this at most once per node, so children are not appended twice.
        node.children += it
        if (group != null) folds[it] = Folded(group)
      }
    }
  }

  init {
    model = LazyTreeModel(rootNode, ::children)
    isRootVisible = false
    setShowsRootHandles(true)
    setCellRenderer(object : DefaultTreeCellRenderer() {
      override fun getTreeCellRendererComponent(tree: JTree?, value: Any?, sel: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
        @Suppress("UNCHECKED_CAST") val node = value as FlameGraphNode<CallTreeNode<BaseCallStackElement>>
        val call = node.content.data?.call
        // Folded rows are prefixed with the frame count and the first frame's text, for example
        // "[3 frames folded] a … ".
        val fold = folds[node]?.let { "[${it.group.size} frames folded] ${it.group.first.data?.call?.let(renderer::getText)} … " } ?: ""
        val text = "%.1f%%  %s%s".format(node.width * 100, fold, call?.let(renderer::getText) ?: "")
        super.getTreeCellRendererComponent(tree, text, sel, expanded, leaf, row, hasFocus)
        // The root node carries no call, so it takes the root scheme.
        backgroundNonSelectionColor = (call?.let(renderer::getColorScheme) ?: renderer.getRootColorScheme()).getColor(ColorType.NORMAL)
        isOpaque = true
        // The selection color is set by hand because the cell is made opaque to show the scheme's
        // color.
        background = if (sel) backgroundSelectionColor else backgroundNonSelectionColor
        return this
      }
    })
    // The preprocessor runs once on a pooled thread, and the tree is repainted when it finishes.
    renderer.colorsPreprocessor()?.let { preprocessor ->
      // colors may depend on work done in the background (e.g. finding what is project code)
      ApplicationManager.getApplication().executeOnPooledThread {
        // Walks a separate node tree built over every call tree node, not over the displayed
        // nodes. Widths are left at 0.0, and parent links are kept.
        val queue = ArrayDeque(listOf(FlameGraphNode(root, null, 1.0)))
        runBlocking {
          while (queue.isNotEmpty()) {
            // Taking from the end makes this a stack, so the walk is depth-first.
            val node = queue.removeLast()
            preprocessor.preprocess(node)
            node.content.children.forEach { queue += FlameGraphNode(it, node, 0.0) }
          }
        }
        ApplicationManager.getApplication().invokeLater { repaint() }
      }
    }
  }
}
