/*
 * Registers the IntelliJ Profiler as an async-profiler configuration type that is always
 * available, with its own name, ID and icon. The template state and the starter come from the
 * shared async-profiler base classes.
 */
package com.intellij.profiler.ultimate.configurations

import com.intellij.icons.AllIcons
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerConfigurationStateBase
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerConfigurationTypeBase
import com.intellij.profiler.ultimate.async.configurations.AsyncProfilerStarter

import javax.swing.Icon

internal class IntellijProfilerConfigurationType : AsyncProfilerConfigurationTypeBase() {
  override fun getDisplayName(): String = "IntelliJ Profiler"

  /**
   * Returns the same companion constant that IntellijProfilerConfigurationState uses as its
   * configurationTypeId, so states and this type agree.
   */
  override fun getId(): String = IntellijProfilerConfigurationType.ID

  @Suppress("CompanionObjectInExtension")
  companion object {
    const val ID: String = "IntellijProfilerConfiguration"
  }

  override fun getIcon(): Icon = AllIcons.Actions.Profile

  /**
   * The template is built by the base factory from this type's id and displayName. It is not built
   * from IntellijProfilerConfigurationState.
   */
  override fun getTemplateState(): AsyncProfilerConfigurationStateBase {
    return AsyncProfilerConfigurationStateBase.create(id, displayName)
  }
  override val isAvailable: Boolean = true

  /**
   * The state argument is ignored, and every configuration of this type gets the same
   * AsyncProfilerStarter value.
   */
  override fun createStarter(state: AsyncProfilerConfigurationStateBase): AsyncProfilerStarter =
    AsyncProfilerStarter
}
