// Stand-in for the IntelliJ Platform: DefaultTreeUI
package com.intellij.ui.tree.ui

import javax.swing.plaf.basic.BasicTreeUI

open class DefaultTreeUI : BasicTreeUI() {
  companion object {
    /** Client property of a tree: large (fixed row height) model mode is allowed. */
    const val LARGE_MODEL_ALLOWED = "allows to use large model (only for synchronous tree models)"
  }
}
