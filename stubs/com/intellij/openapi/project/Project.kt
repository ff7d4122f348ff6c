// Stand-in for the IntelliJ Platform: Project, ProjectManager and ProjectImpl (a project is a folder)
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import java.nio.file.Path
import java.nio.file.Paths

interface Project : ComponentManager {
  val name: String
  val basePath: String?
  val locationHash: String
  fun save()
}

/** A project for the folder [basePath]; its services are made from plugin.xml's `projectService`s. */
open class ProjectImpl(basePath: Path) : UserDataHolderBase(), Project {
  private val services = ServiceContainer(this, this)
  override val basePath: String = basePath.toAbsolutePath().normalize().toString()
  override val name: String = Paths.get(this.basePath).fileName?.toString() ?: this.basePath
  override val locationHash: String get() = name + Integer.toHexString(basePath.hashCode())
  override var isDisposed: Boolean = false

  override fun <T> getService(serviceClass: Class<T>): T = services.getService(serviceClass)
  override fun save() = services.saveAll()

  override fun dispose() {
    save()
    isDisposed = true
    ProjectManager.getInstance().openProjects.remove(this)
  }

  override fun toString() = "Project(name=$name, path=$basePath)"
}

open class ProjectManager {
  val openProjects: MutableList<Project> = java.util.concurrent.CopyOnWriteArrayList()

  /** Opens [path] as a project: the start calls this; disposing the application closes it. */
  fun openProject(path: Path): Project = ProjectImpl(path).also {
    openProjects.add(it)
    Disposer.register(com.intellij.openapi.application.ApplicationManager.getApplication(), it)
  }

  companion object {
    @Volatile private var instance: ProjectManager? = null

    @JvmStatic fun getInstance(): ProjectManager = instance ?: synchronized(this) { instance ?: ProjectManager().also { instance = it } }
    @JvmStatic fun getInstanceIfCreated(): ProjectManager? = instance
  }
}
