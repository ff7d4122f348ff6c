// Stand-in for the IntelliJ Platform: TreeTableModel (a tree model with columns; column 0 is the tree)
package com.intellij.ui.treeStructure.treetable

import javax.swing.JTree
import javax.swing.tree.TreeModel

interface TreeTableModel : TreeModel {
  fun getColumnCount(): Int
  fun getColumnName(column: Int): String
  fun getColumnClass(column: Int): Class<*>
  fun getValueAt(node: Any?, column: Int): Any?
  fun isCellEditable(node: Any?, column: Int): Boolean
  fun setValueAt(aValue: Any?, node: Any?, column: Int)
  fun setTree(tree: JTree?)
}
