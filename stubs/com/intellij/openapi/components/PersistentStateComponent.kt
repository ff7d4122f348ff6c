// Stand-in for the IntelliJ Platform: persistent components (@State/@Storage), kept by ComponentStore
package com.intellij.openapi.components

interface PersistentStateComponent<T> {
  fun getState(): T?
  fun loadState(state: T)
}

abstract class SimplePersistentStateComponent<T : BaseState>(private var myState: T) : PersistentStateComponent<T> {
  /** `component.state` as Kotlin callers write it for the IDE's Java interface. */
  val state: T @JvmName("getStateValue") get() = myState

  override fun getState(): T = myState
  override fun loadState(state: T) { myState = state }
}

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class State(
  val name: String,
  val storages: Array<Storage> = [],
)

@Target(AnnotationTarget.ANNOTATION_CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(
  val value: String = "",
)

object StoragePathMacros {
  const val WORKSPACE_FILE = "\$WORKSPACE_FILE\$"
}
