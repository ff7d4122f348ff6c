// Stand-in for the IntelliJ Platform: JBTreeTable, a tree (column 0 of the model) beside a table of the other columns,
// one table row per visible tree row, scrolled and selected together
package com.intellij.ui.components

import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.table.JBTable
import com.intellij.ui.treeStructure.Tree
import com.intellij.ui.treeStructure.treetable.TreeTableModel
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.table.AbstractTableModel
import javax.swing.table.TableCellRenderer

open class JBTreeTable(model: TreeTableModel) : JComponent() {
  var model: TreeTableModel = model
    set(value) {
      field.removeTreeModelListener(modelListener)
      field = value
      tree.model = value
      value.addTreeModelListener(modelListener)
      adapter.fireTableStructureChanged()
    }

  val tree: Tree = Tree(model)
  private val adapter = object : AbstractTableModel() {
    override fun getRowCount(): Int = tree.rowCount
    override fun getColumnCount(): Int = this@JBTreeTable.model.getColumnCount() - 1
    override fun getColumnName(column: Int): String = this@JBTreeTable.model.getColumnName(column + 1)
    override fun getColumnClass(column: Int): Class<*> = this@JBTreeTable.model.getColumnClass(column + 1)
    override fun getValueAt(row: Int, column: Int): Any? =
      tree.getPathForRow(row)?.lastPathComponent?.let { this@JBTreeTable.model.getValueAt(it, column + 1) }
  }
  val table: JBTable = JBTable(adapter)
  private val splitter = OnePixelSplitter(false, 0.7f)
  private var syncing = false
  private val modelListener = object : TreeModelListener {
    override fun treeNodesChanged(e: TreeModelEvent?) = refreshLater()
    override fun treeNodesInserted(e: TreeModelEvent?) = refreshLater()
    override fun treeNodesRemoved(e: TreeModelEvent?) = refreshLater()
    override fun treeStructureChanged(e: TreeModelEvent?) = refreshLater()
  }

  init {
    layout = BorderLayout()
    tree.isRootVisible = false
    tree.showsRootHandles = true
    tree.rowHeight = table.rowHeight
    model.addTreeModelListener(modelListener)
    model.setTree(tree)
    tree.addPropertyChangeListener("rowHeight") { if (tree.rowHeight > 0) table.rowHeight = tree.rowHeight }
    tree.addTreeExpansionListener(object : TreeExpansionListener {
      override fun treeExpanded(event: TreeExpansionEvent?) = refresh()
      override fun treeCollapsed(event: TreeExpansionEvent?) = refresh()
    })
    tree.addTreeSelectionListener { syncSelection { table.selectionModel.clearSelection(); tree.selectionRows?.forEach { if (it < table.rowCount) table.addRowSelectionInterval(it, it) } } }
    table.selectionModel.addListSelectionListener { syncSelection { tree.selectionRows = table.selectedRows } }
    val header = JPanel(BorderLayout()).apply {
      add(JLabel(model.getColumnName(0)).apply { border = BorderFactory.createEmptyBorder(0, 4, 0, 0) })
      preferredSize = Dimension(0, table.tableHeader.preferredSize.height)
    }
    val treePane = JBScrollPane(tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER).apply {
      border = BorderFactory.createEmptyBorder()
      setColumnHeaderView(header)
    }
    val tablePane = JBScrollPane(table).apply { border = BorderFactory.createEmptyBorder() }
    treePane.verticalScrollBar.model = tablePane.verticalScrollBar.model
    splitter.firstComponent = treePane
    splitter.secondComponent = tablePane
    add(splitter, BorderLayout.CENTER)
  }

  private fun syncSelection(action: () -> Unit) {
    if (syncing) return
    syncing = true
    try { action() } finally { syncing = false }
  }

  private fun refreshLater() = SwingUtilities.invokeLater { refresh() }
  private fun refresh() {
    adapter.fireTableDataChanged()
    syncSelection { tree.selectionRows?.forEach { if (it < table.rowCount) table.addRowSelectionInterval(it, it) } }
  }

  /** The share of the width given to each table column. */
  fun setColumnProportion(columnProportion: Float) {
    splitter.proportion = (1f - columnProportion * maxOf(table.columnCount, 1)).coerceIn(0.1f, 0.9f)
  }

  fun setDefaultRenderer(columnClass: Class<*>, renderer: TableCellRenderer) = table.setDefaultRenderer(columnClass, renderer)
}
