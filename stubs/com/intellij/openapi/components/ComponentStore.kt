// Stand-in for the IntelliJ Platform: the settings store, one XML file per persistent component under the config folder
package com.intellij.openapi.components

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.XmlSerializer
import java.lang.reflect.ParameterizedType
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object ComponentStore {
  private fun stateName(component: Any) = component.javaClass.getAnnotation(State::class.java)?.name ?: component.javaClass.name

  /** config/options/NAME.xml for application components; config/projects/PROJECT-HASH/NAME.xml for project ones. */
  fun file(component: Any, project: Project?): Path {
    // The file name comes from @State's name alone, and the storages given in @Storage are
    // ignored, unlike the IntelliJ Platform, which writes each component into the file its
    // @Storage names.
    val name = stateName(component).replace(Regex("[^A-Za-z0-9._-]"), "_") + ".xml"
    return if (project == null) Paths.get(PathManager.getOptionsPath(), name)
    else Paths.get(PathManager.getConfigPath(), "projects", project.name + "." + Integer.toHexString(project.locationHash.hashCode()), name)
  }

  fun <T> load(component: PersistentStateComponent<T>, project: Project?) {
    val file = file(component, project)
    if (Files.exists(file)) try {
      val stateClass = component.getState()?.javaClass ?: stateClass(component.javaClass)
      val state: Any = if (stateClass == component.javaClass) component
                       else stateClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
      XmlSerializer.load(state, file)
      @Suppress("UNCHECKED_CAST")
      component.loadState(state as T)
    }
    catch (e: Exception) {
      Logger.getInstance(ComponentStore::class.java).warn("Cannot load $file", e)
    }
  }

  fun save(component: PersistentStateComponent<*>, project: Project?) {
    val state = component.getState() ?: return
    XmlSerializer.save(state, file(component, project))
  }

  private fun stateClass(cls: Class<*>): Class<*> {
    var c: Class<*>? = cls
    while (c != null) {
      for (t in c.genericInterfaces + listOfNotNull(c.genericSuperclass)) {
        if (t is ParameterizedType && (t.rawType == PersistentStateComponent::class.java || t.rawType == SimplePersistentStateComponent::class.java)) {
          (t.actualTypeArguments[0] as? Class<*>)?.let { return it }
        }
      }
      c = c.superclass
    }
    throw IllegalStateException("No state class for $cls")
  }
}
