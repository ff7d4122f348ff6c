package com.intellij.profiler.api.configurations

import com.intellij.openapi.components.BaseState
import com.intellij.util.xmlb.annotations.Attribute

/** The settings of a configured profiler, stored in [ProfilerRunConfigurationsManager]; its type is [configurationTypeId]. */
abstract class ProfilerConfigurationState : BaseState() {
  abstract val configurationTypeId: String

  @get:Attribute
  var displayName by string()
}

/** The configuration type of this state, if it is registered. */
val ProfilerConfigurationState.configurationType: ProfilerConfigurationTypeBase<*>?
  get() = ProfilerConfigurationTypeBase.findById(configurationTypeId)

@Suppress("UNCHECKED_CAST")
private val ProfilerConfigurationState.typeOfState: ProfilerConfigurationTypeBase<ProfilerConfigurationState>?
  get() = configurationType as ProfilerConfigurationTypeBase<ProfilerConfigurationState>?

/** How to attach this profiler to a running process, if it can. */
fun ProfilerConfigurationState.createAttacher(): ProfilerAttacher? = typeOfState?.createAttacher(this)

/** How to run a run configuration with this profiler, if it can. */
fun ProfilerConfigurationState.createStarter(): ProfilerStarter? = typeOfState?.createStarter(this)
