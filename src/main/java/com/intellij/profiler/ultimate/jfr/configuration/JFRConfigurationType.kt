/*
 * Registers Java Flight Recorder as a profiler configuration type, supplying its id, name, icon,
 * template state and settings editor. Starting goes through one shared starter, while attaching
 * gets an attacher made for each state. Attaching builds a new recording named after the target's
 * short name and hands it, with the state's settings, to JFRProfilerProcess.attach.
 */
package com.intellij.profiler.ultimate.jfr.configuration

import com.intellij.icons.AllIcons
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.ProfilerProcess
import com.intellij.profiler.api.configurations.ProfilerAttacher
import com.intellij.profiler.api.configurations.ProfilerStarter
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.ultimate.JavaProfilerConfigurationType
import com.intellij.profiler.ultimate.jfr.JFRProfilerProcess
import com.intellij.profiler.ultimate.jfr.RecordingConfiguration
import javax.swing.Icon
import org.jetbrains.concurrency.Promise

/** Java Flight Recorder: runs configurations with -XX:StartFlightRecording, attaches with jcmd JFR.start. */
class JFRConfigurationType : JavaProfilerConfigurationType<JFRConfigurationState>() {
  override fun getId(): String = ID
  override fun getDisplayName(): String = "Java Flight Recorder"
  override fun getIcon(): Icon = AllIcons.Actions.Profile
  /**
   * The template takes the type's display name as its own, with the default start setting and no
   * extra recorder options.
   */
  override fun getTemplateState(): JFRConfigurationState = JFRConfigurationState.create(displayName)
  override fun createConfigurable(state: JFRConfigurationState): UnnamedConfigurable = JFRSimpleConfigurable(state)
  /**
   * The starter is one object for all states and is not given the state here, unlike the attacher.
   */
  override fun createStarter(state: JFRConfigurationState): ProfilerStarter = JFRStarter

  override fun createAttacher(state: JFRConfigurationState): ProfilerAttacher = object : ProfilerAttacher {
    // Each attach creates a new RecordingConfiguration, so every attach gets its own snapshot file
    // stamped with the current time.
    override fun attachTo(targetProcess: AttachableTargetProcess, project: Project): Promise<out ProfilerProcess<out AttachableTargetProcess>> =
      JFRProfilerProcess.attach(targetProcess, RecordingConfiguration.create(targetProcess.shortName, project = project), state, project)
  }

  companion object {
    /**
     * JFRConfigurationState reports this as its configurationTypeId.
     */
    const val ID: String = "JFRConfiguration"
  }
}
