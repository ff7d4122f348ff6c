// Stand-in for the IntelliJ Platform: DataContext, DataKey, DataProvider and the data key holders
package com.intellij.openapi.actionSystem

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.project.Project
import java.awt.Component
import java.util.concurrent.ConcurrentHashMap

fun interface DataContext {
  fun getData(dataId: String): Any?

  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?
}

/** A component (or a provider registered for one) that hands data to the actions performed in it. */
fun interface DataProvider {
  fun getData(dataId: String): Any?
}

class DataKey<T> private constructor(val name: String) {
  fun `is`(dataId: String): Boolean = name == dataId
  fun getData(dataContext: DataContext): T? = dataContext.getData(this)
  override fun toString() = name

  companion object {
    private val keys = ConcurrentHashMap<String, DataKey<*>>()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T> create(name: String): DataKey<T> = keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T>
  }
}

object CommonDataKeys {
  @JvmField val PROJECT = DataKey.create<Project>("project")
}

object PlatformCoreDataKeys {
  @JvmField val CONTEXT_COMPONENT = DataKey.create<Component>("contextComponent")
  @JvmField val SELECTED_ITEM = DataKey.create<Any>("selectedItem")
}

object PlatformDataKeys {
  @JvmField val SELECTED_ITEM = PlatformCoreDataKeys.SELECTED_ITEM
  /**
   * Typed Any in this stub, whereas the platform's key is typed CopyProvider, so callers here must
   * cast.
   */
  @JvmField val COPY_PROVIDER = DataKey.create<Any>("copyProvider")
}

object LangDataKeys {
  @JvmField val RUN_CONTENT_DESCRIPTOR = DataKey.create<RunContentDescriptor>("RUN_CONTENT_DESCRIPTOR")
}

object ExecutionDataKeys {
  @JvmField val EXECUTION_ENVIRONMENT = DataKey.create<ExecutionEnvironment>("executionEnvironment")
}
