package com.intellij.profiler.ultimate.hprof.dom

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.profiler.ultimate.hprof.utils.IntList
import java.util.function.IntUnaryOperator

/**
 * Immediate dominators of a graph's nodes reachable from its root: Lengauer-Tarjan's semidominators
 * with path compression, then the semi-NCA pass. Storage for the work arrays comes from [alloc].
 */
abstract class DominatorTree<T>(private val graph: Graph<T>, private val remap: Remap<T>) {
  private lateinit var dfn: IntList // node index -> DFS number, -1 when unreachable
  private lateinit var vertex: IntList // DFS number -> node index
  private lateinit var idom: IntList // DFS number -> DFS number of the immediate dominator
  private var count = 0

  abstract fun alloc(name: String, size: Int, generator: IntUnaryOperator?): IntList

  fun compute(indicator: ProgressIndicator?) {
    val n = graph.size()
    dfn = alloc("dfn", n) { -1 }
    vertex = alloc("vertex", n, null)
    val parent = alloc("parent", n, null)
    // depth first search from the root
    val stack = ArrayList<Iterator<T>>()
    val stackNum = ArrayList<Int>()
    val rootIndex = remap.toInt(graph.root())
    dfn.put(rootIndex, 0)
    vertex.put(0, rootIndex)
    parent.put(0, -1)
    count = 1
    stack.add(graph.successors(graph.root()))
    stackNum.add(0)
    while (stack.isNotEmpty()) {
      val iterator = stack.last()
      if (!iterator.hasNext()) {
        stack.removeLast()
        stackNum.removeLast()
        continue
      }
      val next = iterator.next()
      val index = remap.toInt(next)
      if (index < 0 || dfn[index] >= 0) continue
      dfn.put(index, count)
      vertex.put(count, index)
      parent.put(count, stackNum.last())
      stack.add(graph.successors(next))
      stackNum.add(count++)
      if (indicator != null && (count and 0xFFFF) == 0) indicator.fraction = count.toDouble() / n / 3
    }
    // semidominators, in reverse DFS order
    val semi = alloc("semi", count) { it }
    val label = alloc("label", count) { it }
    val ancestor = alloc("ancestor", count) { -1 }
    val path = ArrayList<Int>()
    for (w in count - 1 downTo 1) {
      val preds = graph.predecessors(remap.toObject(vertex[w])!!)
      while (preds != null && preds.hasNext()) {
        val index = remap.toInt(preds.next())
        val v = if (index < 0) -1 else dfn[index]
        if (v < 0) continue
        val u = eval(v, ancestor, label, semi, path)
        if (semi[u] < semi[w]) semi.put(w, semi[u])
      }
      ancestor.put(w, parent[w])
      if (indicator != null && (w and 0xFFFF) == 0) indicator.fraction = (1.0 + (count - w).toDouble() / count) / 3
    }
    // immediate dominators, in DFS order
    idom = alloc("idom", count, null)
    idom.put(0, -1)
    for (w in 1 until count) {
      var d = parent[w]
      while (d > semi[w]) d = idom[d]
      idom.put(w, d)
    }
    indicator?.fraction = 1.0
  }

  private fun eval(v: Int, ancestor: IntList, label: IntList, semi: IntList, path: ArrayList<Int>): Int {
    if (ancestor[v] < 0) return v
    var x = v
    while (ancestor[ancestor[x]] >= 0) {
      path.add(x)
      x = ancestor[x]
    }
    for (i in path.indices.reversed()) {
      val y = path[i]
      val a = ancestor[y]
      if (semi[label[a]] < semi[label[y]]) label.put(y, label[a])
      ancestor.put(y, ancestor[a])
    }
    path.clear()
    return label[v]
  }

  /** Calls [block] with each node index and the index of its immediate dominator (-1 when unreachable or the root). */
  fun forEachRaw(block: (index: Int, domIndex: Int) -> Unit) {
    for (index in 0 until dfn.limit()) {
      val d = dfn[index]
      val dom = if (d <= 0) -1 else vertex[idom[d]]
      block(index, dom)
    }
  }
}
