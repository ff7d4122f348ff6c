/*
 * Keeps the configured profilers as persisted application state and brings stored lists up to date
 * through the registered migrators. When stored state is loaded, it replaces the current state,
 * and each migrator not yet applied rewrites the list in turn. On the first read of an
 * uninitialized state, the list is filled with templates, and every migrator is marked as applied.
 * Writes replace the whole list and refresh the default profiler executor group.
 */
package com.intellij.profiler.api.configurations

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.extensions.ExtensionPointName

/** Converts stored configurations of old types (registered as `com.intellij.profiler.configurationsMigrator`). */
interface ProfilerConfigurationsMigrator {
  val name: String

  /** Types whose configurations are dropped after migrating. */
  val obsoleteConfigurationTypeIds: Set<String>

  val languageSettingsGroup: String

  /** Migrators run in the order of their index, each once. */
  val indexNumber: Int

  fun migrate(configurations: List<ProfilerConfigurationState>): List<ProfilerConfigurationState>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<ProfilerConfigurationsMigrator> = ExtensionPointName("com.intellij.profiler.configurationsMigrator")
  }
}

/**
 * The configured profilers (kept across restarts). Without stored ones, there is one configuration per available type with
 * its template settings; stored ones are migrated by the migrators not applied yet.
 */
@Service(Service.Level.APP)
@State(name = "ProfilerRunConfigurations", storages = [Storage("profilerRunConfigurations.xml")])
class ProfilerRunConfigurationsManager : PersistentStateComponent<ProfilerRunConfigurationsManager.ConfigurationsState> {
  class ConfigurationsState : BaseState() {
    var configurations by list<ProfilerConfigurationState>()
    /**
     * The highest migrator index already applied; -1 means none.
     */
    var appliedMigrationIndex by property(-1)
    var initialized by property(false)
  }

  private var myState = ConfigurationsState()

  override fun getState(): ConfigurationsState = myState

  override fun loadState(state: ConfigurationsState) {
    myState = state
    migrate()
  }

  @get:Synchronized
  val configurations: List<ProfilerConfigurationState>
    get() {
      if (!myState.initialized) {
        myState.configurations.addAll(ProfilerConfigurationTypeBase.EP_NAME.extensionList.filter { it.isAvailable }.map { it.getTemplateState() })
        // Fresh template configurations are already of current types, so the highest index is
        // recorded and no migrator runs on them later. For example, with migrators 0 and 2 this
        // stores 2.
        myState.appliedMigrationIndex = ProfilerConfigurationsMigrator.EP_NAME.extensionList.maxOfOrNull { it.indexNumber } ?: -1
        myState.initialized = true
      }
      // Returns a copy, so callers never change the stored list outside the lock.
      return myState.configurations.toList()
    }

  @Synchronized
  fun setConfigurations(configurations: List<ProfilerConfigurationState>) {
    myState.configurations.clear()
    myState.configurations.addAll(configurations)
    myState.initialized = true
    // The list is changed in place, so the state is marked modified here to get it saved.
    myState.incrementModificationCount()
    com.intellij.profiler.DefaultProfilerExecutorGroup.getInstance()?.refresh()
  }

  /**
   * Reads through the getter, so an uninitialized state gets its templates before the new
   * configuration is added.
   */
  fun addConfiguration(configuration: ProfilerConfigurationState) = setConfigurations(configurations + configuration)

  private fun migrate() {
    var result: List<ProfilerConfigurationState> = myState.configurations.toList()
    for (migrator in ProfilerConfigurationsMigrator.EP_NAME.extensionList.sortedBy { it.indexNumber }) {
      // With index 1 stored and migrators 0, 1 and 3, only migrator 3 runs, and the stored index
      // becomes 3.
      if (migrator.indexNumber <= myState.appliedMigrationIndex) continue
      // Drops the migrator's obsolete types from its own output before the next migrator sees the
      // list.
      result = migrator.migrate(result).filter { it.configurationTypeId !in migrator.obsoleteConfigurationTypeIds }
      myState.appliedMigrationIndex = migrator.indexNumber
    }
    myState.configurations.clear()
    myState.configurations.addAll(result)
  }

  companion object {
    @JvmStatic
    fun getInstance(): ProfilerRunConfigurationsManager =
      ApplicationManager.getApplication().getService(ProfilerRunConfigurationsManager::class.java)
  }
}
