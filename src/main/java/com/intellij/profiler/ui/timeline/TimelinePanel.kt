// Plain stand-in for the heavy timeline view: shows its data as a tree of rows, a list of the selected row's events and a list of chart points.
package com.intellij.profiler.ui.timeline

import com.intellij.openapi.project.Project
import com.intellij.profiler.commonProfilerMessage
import java.awt.BorderLayout
import java.awt.Component
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTree
import javax.swing.event.TreeModelListener
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

/**
 * Shows a timeline model as Swing panes: a tree of rows on the left and, on the right, a tab
 * listing the selected row's intervals above the provider's detail panel, plus one tab per chart
 * listing its labelled points; all times are shown in seconds after origin.
 */
class TimelinePanel<N, E>(
  private val timelineModel: TimelineModel<N, E>,
  private val contentProvider: TimelineEventUIContentProvider<N, E, *>,
  @Suppress("unused") private val project: Project,
) : JPanel(BorderLayout()) {
  /** The sliders of the charts; the stand-in has none. */
  class Chart {
    fun setSlidersEnabled(@Suppress("UNUSED_PARAMETER") enabled: Boolean) = Unit
  }

  val chart: Chart = Chart()
  /**
   * Tree cells show this text instead of the node's own toString; setStringConverter swaps it and
   * repaints.
   */
  private var stringConverter: (N) -> String = { it.toString() }
  private var renderer: TimelineRenderer<N, E>? = null
  /**
   * Each call asks timelineModel for the children again, so nothing is cached here; listeners are
   * not kept, so the tree treats the model as fixed.
   */
  private val tree = JTree(object : TreeModel {
    override fun getRoot(): Any? = timelineModel.root
    @Suppress("UNCHECKED_CAST")
    private fun children(parent: Any?) = timelineModel.getChildren(parent as N)
    override fun getChild(parent: Any?, index: Int): Any? = children(parent)[index]
    override fun getChildCount(parent: Any?): Int = children(parent).size
    override fun isLeaf(node: Any?): Boolean = children(node).isEmpty()
    // List.indexOf uses equals and gives -1 when the child is not among the parent's children.
    override fun getIndexOfChild(parent: Any?, child: Any?): Int = children(parent).indexOf(child)
    override fun valueForPathChanged(path: TreePath?, newValue: Any?) = Unit
    override fun addTreeModelListener(l: TreeModelListener?) = Unit
    override fun removeTreeModelListener(l: TreeModelListener?) = Unit
  })
  private val events = JList<TimelineModel.TimelineInterval<E>>()
  private val header = JLabel(contentProvider.expandableButtonText)
  /**
   * The earliest start over the root's rows: a row without intervals counts as Long.MAX_VALUE, and
   * no rows give 0. Example: rows starting at 1500 and 2000 plus one empty row give 1500.
   */
  private val origin: Long = timelineModel.getChildren(timelineModel.root).minOfOrNull { node -> timelineModel.getIntervals(node).minOfOrNull { it.start } ?: Long.MAX_VALUE } ?: 0L

  val treeComponent: JComponent get() = tree

  init {
    @Suppress("UNCHECKED_CAST")
    tree.cellRenderer = object : DefaultTreeCellRenderer() {
      override fun getTreeCellRendererComponent(tree: JTree?, value: Any?, sel: Boolean, expanded: Boolean, leaf: Boolean, row: Int, focus: Boolean): Component =
        super.getTreeCellRendererComponent(tree, stringConverter(value as N), sel, expanded, leaf, row, focus)
    }
    events.cellRenderer = object : DefaultListCellRenderer() {
      override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean): Component {
        @Suppress("UNCHECKED_CAST") val interval = value as TimelineModel.TimelineInterval<E>
        // Example: origin 1500, start 4750 and end 5000 render as "+3.250 s  (250 ms)" followed by
        // the content.
        val text = "+%.3f s  (%d ms)  %s".format((interval.start - origin) / 1000.0, interval.end - interval.start, interval.content ?: "")
        // The renderer's color is applied only to unselected cells so the selection keeps its
        // colors; intervals without content keep the default foreground.
        return super.getListCellRendererComponent(list, text, index, selected, focus).also { label ->
          interval.content?.let { content -> renderer?.let { if (!selected) label.foreground = it.color(content) } }
        }
      }
    }
    // Each selection change builds a new list model from that row's intervals; with no row
    // selected the list is empty.
    tree.addTreeSelectionListener {
      @Suppress("UNCHECKED_CAST") val node = tree.lastSelectedPathComponent as N?
      events.model = DefaultListModel<TimelineModel.TimelineInterval<E>>().apply {
        if (node != null) timelineModel.getIntervals(node).forEach(::addElement)
      }
    }
    val content = createContent(contentProvider)
    val details = JPanel(BorderLayout()).apply {
      add(header, BorderLayout.NORTH)
      add(content, BorderLayout.CENTER)
    }
    val right = JTabbedPane().apply {
      // With resizeWeight 0.6 the events list takes 60% of any extra height and the details the
      // rest.
      addTab(contentProvider.expandableButtonText, JSplitPane(JSplitPane.VERTICAL_SPLIT, JScrollPane(events), details).apply { resizeWeight = 0.6 })
      timelineModel.charts.forEachIndexed { i, chart ->
        val labels = chart.data.mapNotNull { point -> chart.labeler.createLabel(point)?.let { "+%.3f s  %s".format((point.x - origin) / 1000.0, it) } }
        addTab(commonProfilerMessage("ui.timeline.chart", i + 1), JScrollPane(JList(labels.toTypedArray())))
      }
    }
    add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(tree), right).apply { resizeWeight = 0.3 }, BorderLayout.CENTER)
  }

  /**
   * The type parameter binds the provider's content type, so the component from createUIContent
   * can be passed back to updateComponent and getPanel without a cast.
   */
  private fun <C : JComponent> createContent(provider: TimelineEventUIContentProvider<N, E, C>): JComponent {
    val uiContent = provider.createUIContent()
    events.addListSelectionListener {
      // Skips the intermediate events of a selection still being changed and updates once it
      // settles.
      if (it.valueIsAdjusting) return@addListSelectionListener
      val interval = events.selectedValue
      @Suppress("UNCHECKED_CAST") val node = tree.lastSelectedPathComponent as N?
      provider.updateComponent(interval?.content, uiContent)
      // The provider gets the time of the interval's start after origin, or 0 when no interval is
      // selected.
      header.text = provider.getHeaderText(node, interval, interval?.let { i -> i.start - origin } ?: 0L)
    }
    return provider.getPanel(uiContent)
  }

  /**
   * The renderer only colors the events list, so only that list is repainted.
   */
  fun setTimelineRenderer(renderer: TimelineRenderer<N, E>) {
    this.renderer = renderer
    events.repaint()
  }

  fun setRootVisible(visible: Boolean) {
    tree.isRootVisible = visible
  }

  fun setRootHandlesVisible(visible: Boolean) {
    tree.showsRootHandles = visible
  }

  fun setStringConverter(converter: (N) -> String) {
    stringConverter = converter
    tree.repaint()
  }
}
