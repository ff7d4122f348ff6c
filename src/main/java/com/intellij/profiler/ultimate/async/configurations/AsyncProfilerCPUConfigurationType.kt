/*
 * Deprecated run configuration type for the CPU profiler, shown as CPU Profiler with the profile
 * icon.
 */
package com.intellij.profiler.ultimate.async.configurations

import com.intellij.icons.AllIcons
import javax.swing.Icon

@Deprecated(
  message = "Obsolete after async-profiler 2.0 release, any configuration with this type will be removed by AsyncProfilerConfigurationsMigrator",
  replaceWith = ReplaceWith("AsyncProfilerConfigurationType")
)
class AsyncProfilerCPUConfigurationType : AsyncProfilerConfigurationTypeBase() {
  companion object {
    /**
     * The CPU state class also reports this value as its configuration type id.
     */
    const val ID = "AsyncProfilerCPUConfiguration"
  }

  override fun getDisplayName() = "CPU Profiler"

  override fun getId() = ID

  override fun getIcon(): Icon = AllIcons.Actions.Profile

  /**
   * The template is built by the base state factory from this type's id and display name.
   */
  override fun getTemplateState(): AsyncProfilerConfigurationStateBase {
    return AsyncProfilerConfigurationStateBase.create(id, displayName)
  }
}
