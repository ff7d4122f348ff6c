/*
 * Maps a call stack element through the stored compiled-method ranges and feeds the resulting list
 * into the shared mapping statistics before returning it, so every invocation also updates those
 * counts.
 */
package com.intellij.profiler.ultimate.jbonlymac

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.Transformation

internal class CompiledMethodResolver(private val compiledMethods: MemoryRangesStorage<CompiledMethod>,
                                      private val statistics: CallsMappingStatistics)
  : (BaseCallStackElement) -> Transformation<BaseCallStackElement>{
  override fun invoke(element: BaseCallStackElement): Transformation<BaseCallStackElement> {
    val transformation = JVMDTraceProfilerProcess.transformTreeElement(compiledMethods, element)
    statistics.update(transformation.list)
    return transformation
  }
}
