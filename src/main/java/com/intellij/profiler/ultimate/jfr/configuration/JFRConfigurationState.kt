package com.intellij.profiler.ultimate.jfr.configuration

import com.intellij.profiler.ultimate.AbstractJavaProfilerConfigurationState
import com.intellij.util.xmlb.annotations.Attribute

/** Settings of a Java Flight Recorder configuration: the recording's settings ("default", "profile" or a .jfc file) and extra -XX:FlightRecorderOptions. */
class JFRConfigurationState : AbstractJavaProfilerConfigurationState() {
  override val configurationTypeId: String get() = JFRConfigurationType.ID

  @get:Attribute
  var startSetting by string(DEFAULT_SETTING)

  @get:Attribute
  var flightRecorderOptions by string()

  companion object {
    const val DEFAULT_SETTING = "profile"

    fun create(displayName: String, startSetting: String? = DEFAULT_SETTING, flightRecorderOptions: String? = null) = JFRConfigurationState().apply {
      this.displayName = displayName
      this.startSetting = startSetting
      this.flightRecorderOptions = flightRecorderOptions
    }
  }
}
