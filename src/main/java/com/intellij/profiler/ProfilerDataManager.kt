package com.intellij.profiler

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.api.ProfilerData
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent

/** Shows profiling results in the Profiler tool window and tells listeners about each one. */
@Service(Service.Level.PROJECT)
class ProfilerDataManager(private val project: Project) {
  fun interface Listener {
    /** [data] was opened; [file] is its dump, if it came from one. */
    fun dataOpened(data: ProfilerData, file: File?)
  }

  private val listeners = CopyOnWriteArrayList<Listener>()

  fun addListener(listener: Listener, parent: Disposable) {
    listeners.add(listener)
    Disposer.register(parent, Disposable { listeners.remove(listener) })
  }

  /** Whether anyone listens: result builders keep raw stacks only then. */
  fun hasListeners(): Boolean = listeners.isNotEmpty()

  /** Opens [data] in a new tab [name] of the Profiler tool window; call on the EDT. */
  fun showData(data: ProfilerData, name: String, file: File?, customLiveBars: JComponent? = null,
               customHeader: String? = null, customDescription: String? = null) {
    ProfilerToolWindowManager.getInstance(project).addDumpTab(data, name, file, customLiveBars, customHeader, customDescription)
    listeners.forEach { it.dataOpened(data, file) }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProfilerDataManager = project.getService(ProfilerDataManager::class.java)
  }
}
