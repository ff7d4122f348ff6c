/*
 * Decides whether a Java call is project code, with preprocess as an optional suspending no-op
 * hook.
 */
package com.intellij.profiler.ultimate.ui

import com.intellij.profiler.ultimate.model.BaseJavaMethodCall

interface JavaProjectCodeDetector {
  suspend fun preprocess(call: BaseJavaMethodCall) = Unit

  fun isInProject(node: BaseJavaMethodCall): Boolean
}
