// Stand-in for the IntelliJ Platform: DataManager, the data context of a component from its hierarchy
package com.intellij.ide

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.project.ProjectManager
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JPopupMenu

/**
 * The data context of a component asks, from the component up to its window, each component that is a [DataProvider];
 * the context component and (as the IDE frame would) the only open project come last. As IntelliJ fixes an action's data when
 * the action is invoked, a context keeps each value once read.
 */
open class DataManager {
  open fun getDataContext(component: Component?): DataContext = ConcurrentHashMap<String, Optional<Any>>().let { values ->
    DataContext { dataId -> values.getOrPut(dataId) { Optional.ofNullable(getData(dataId, component)) }.orElse(null) }
  }

  open fun getDataContext(): DataContext = getDataContext(KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner)

  private fun getData(dataId: String, component: Component?): Any? {
    var c = component
    while (c != null) {
      (c as? DataProvider)?.getData(dataId)?.let { return it }
      c = if (c is JPopupMenu) c.invoker else c.parent
    }
    return when {
      PlatformCoreDataKeys.CONTEXT_COMPONENT.`is`(dataId) -> component
      CommonDataKeys.PROJECT.`is`(dataId) -> ProjectManager.getInstanceIfCreated()?.openProjects?.singleOrNull()
      else -> null
    }
  }

  companion object {
    private val shared = DataManager()

    @JvmStatic fun getInstance(): DataManager = shared
  }
}
