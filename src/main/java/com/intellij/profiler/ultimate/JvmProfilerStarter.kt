/*
 * Lets a JVM profiler run a configuration only when a registered Java starter extension accepts
 * it. If the configuration runs on a non-local target, both this starter and that extension must
 * also allow non-local targets.
 */
package com.intellij.profiler.ultimate

import com.intellij.execution.configurations.RunProfile
import com.intellij.profiler.api.configurations.ProfilerStarter
import com.intellij.profiler.ultimate.async.willRunOnTarget

interface JvmProfilerStarter : ProfilerStarter {

  /** Whether this profiler starter supports non-local targets, e.g. Docker, WSL, etc. */
  val supportsNonLocalTarget: Boolean get() = true

  override fun canRun(profile: RunProfile) = JavaProfilerStarterExtension.EP_NAME.findFirstSafe { extension ->
    extension.canRun(profile) && runsLocallyOrAllowsRunTarget(profile, extension)
  } != null

  private fun runsLocallyOrAllowsRunTarget(profile: RunProfile,
                                           extension: JavaProfilerStarterExtension): Boolean =
    !profile.willRunOnTarget() || (supportsNonLocalTarget && extension.supportsNonLocalTarget)
}
