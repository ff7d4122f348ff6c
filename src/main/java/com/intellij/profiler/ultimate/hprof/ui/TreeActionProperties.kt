package com.intellij.profiler.ultimate.hprof.ui

/** Client properties of the object trees that their actions look at. */
object TreeActionProperties {
  /** Set (to true) on trees whose children are the objects referring to their parent. */
  const val REVERSE_VIEW = "hprof.tree.reverse.view"
}
