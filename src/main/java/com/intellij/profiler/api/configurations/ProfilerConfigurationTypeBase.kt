package com.intellij.profiler.api.configurations

import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.ProfilerProcess
import org.jetbrains.concurrency.Promise
import javax.swing.Icon

/** A kind of profiler configuration (registered as `com.intellij.profiler.configurationType`) and what it can do. */
abstract class ProfilerConfigurationTypeBase<State : ProfilerConfigurationState> {
  abstract fun getId(): String

  abstract fun getDisplayName(): String

  abstract fun getIcon(): Icon

  @get:JvmName("idValue")
  val id: String get() = getId()

  @get:JvmName("displayNameValue")
  val displayName: String get() = getDisplayName()

  /** Whether the profiler works here (OS, registry). */
  open val isAvailable: Boolean get() = true

  /** The settings group the configurations of this type are shown in. */
  abstract val languageSettingsGroup: String

  open val helpTopic: String? get() = null

  /** The settings a new configuration of this type starts with. */
  abstract fun getTemplateState(): State

  abstract fun createConfigurable(state: State): UnnamedConfigurable

  open fun createAttacher(state: State): ProfilerAttacher? = null

  open fun createStarter(state: State): ProfilerStarter? = null

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ProfilerConfigurationTypeBase<*>> = ExtensionPointName("com.intellij.profiler.configurationType")

    fun findById(id: String): ProfilerConfigurationTypeBase<*>? = EP_NAME.extensionList.firstOrNull { it.getId() == id }
  }
}

/** A configuration type whose profiler can also run with run configurations (on run targets too). */
interface RunnableOnTargetProfilerConfigurationType

/** Runs a run configuration with a profiler. */
interface ProfilerStarter {
  fun isApplicable(project: Project): Boolean

  fun canRun(profile: RunProfile): Boolean
}

/** Attaches a profiler to a running process. */
interface ProfilerAttacher {
  fun attachTo(targetProcess: AttachableTargetProcess, project: Project): Promise<out ProfilerProcess<out AttachableTargetProcess>>
}
