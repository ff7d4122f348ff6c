/*
 * Keeps a per-project list of absolute snapshot paths, stored in the workspace file, newest first
 * and capped at MAX_SIZE. register, remove and history are synchronized on the service instance.
 */
package com.intellij.profiler.api

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.StoragePathMacros
import com.intellij.openapi.project.Project
import java.io.File

/** A snapshot in the recent snapshots list. */
data class ProfilerDumpDescriptor(val file: File) {
  val name: String get() = file.name

  override fun toString(): String = name
}

/** The recent snapshots of a project, most recent first; kept across restarts. */
@Service(Service.Level.PROJECT)
@State(name = "ProfileHistoryConfiguration", storages = [Storage(StoragePathMacros.WORKSPACE_FILE)])
class ProfileHistoryConfiguration : SimplePersistentStateComponent<ProfileHistoryConfiguration.HistoryState>(HistoryState()) {
  class HistoryState : BaseState() {
    var paths by list<String>()
  }

  /** Puts [file] at the top of the history. */
  @Synchronized
  fun register(file: File) {
    val path = file.absolutePath
    // Removing before inserting keeps each path once, so re-registering a file just moves it to
    // the front.
    state.paths.remove(path)
    state.paths.add(0, path)
    // Drops the oldest entries from the end; a 31st path pushes out the last one.
    while (state.paths.size > MAX_SIZE) state.paths.removeAt(state.paths.size - 1)
    // Marks the state modified so the platform saves the changed list.
    state.incrementModificationCount()
  }

  @Synchronized
  fun remove(file: File) {
    if (state.paths.remove(file.absolutePath)) state.incrementModificationCount()
  }

  fun remove(descriptor: ProfilerDumpDescriptor) = remove(descriptor.file)

  /**
   * Builds fresh descriptors from the stored paths; files that no longer exist are still listed.
   */
  @Synchronized
  fun history(): List<ProfilerDumpDescriptor> = state.paths.map { ProfilerDumpDescriptor(File(it)) }

  companion object {
    private const val MAX_SIZE = 30

    @JvmStatic
    fun getInstance(project: Project): ProfileHistoryConfiguration = project.getService(ProfileHistoryConfiguration::class.java)
  }
}
