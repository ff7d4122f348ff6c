package com.intellij.profiler.diff

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.profiler.ProfilerDumpPanel
import com.intellij.profiler.ProfilerProcessPanel
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode

/**
 * Says which frames of two results are the same when results are compared (registered as
 * `com.intellij.profiler.callStackElementsCombiner`).
 */
abstract class ProfilerCallStackElementsCombiner {
  abstract fun isApplicableTo(processPanel: ProfilerProcessPanel): Boolean

  abstract fun isApplicableTo(dumpPanel: ProfilerDumpPanel): Boolean

  abstract fun same(first: BaseCallStackElement, second: BaseCallStackElement): Boolean

  /** The frame that stands for both [first] and [second] (which are [same]). */
  abstract fun combineSame(first: BaseCallStackElement, second: BaseCallStackElement): BaseCallStackElement

  /**
   * The difference of two trees: for each call path of [first] or [second], the value in [first] minus the value in [second];
   * children are matched with [same] and shown as [combineSame] makes them.
   */
  fun diff(first: CallTreeNode<BaseCallStackElement>, second: CallTreeNode<BaseCallStackElement>): CallTreeNode<BaseCallStackElement> {
    val result = CallTreeNode<BaseCallStackElement>(null)
    fun add(target: CallTreeNode<BaseCallStackElement>, source: CallTreeNode<BaseCallStackElement>, sign: Long) {
      target.addValue(sign * source.value)
      for (child in source.children) {
        val call = child.data!!.call
        val existing = target.children.firstOrNull { same(it.data!!.call, call) }
        val node = existing ?: target.getOrCreateChild(combineSame(call, call))
        add(node, child, sign)
      }
    }
    add(result, first, 1)
    add(result, second, -1)
    return result
  }

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ProfilerCallStackElementsCombiner> = ExtensionPointName("com.intellij.profiler.callStackElementsCombiner")
  }
}
