// Stand-in for the IntelliJ Platform: BaseState, a settings bean of stored properties that counts its changes
package com.intellij.openapi.components

import com.intellij.util.xmlb.annotations.Transient
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
  private val properties = ArrayList<StoredProperty<*>>()

  @get:Transient
  var modificationCount: Long = 0
    private set

  fun incrementModificationCount() { modificationCount++ }

  private fun <T> add(property: StoredProperty<T>): StoredProperty<T> = property.also { properties.add(it) }

  protected fun <T> property(initialValue: T): StoredProperty<T> = add(StoredProperty(initialValue) { it == initialValue })
  protected fun <T> property(initialValue: T, isDefault: (T) -> Boolean): StoredProperty<T> = add(StoredProperty(initialValue, isDefault))
  protected fun string(defaultValue: String? = null): StoredProperty<String?> = property(defaultValue)
  protected fun <T : Enum<*>> enum(defaultValue: T): StoredProperty<T> = property(defaultValue)
  /**
   * The class argument is ignored here; the platform uses it to read the stored enum.
   */
  protected fun <T : Enum<*>> enum(defaultValue: T?, @Suppress("UNUSED_PARAMETER") clazz: Class<T>): StoredProperty<T?> = property(defaultValue)
  /**
   * Changing the list in place leaves modificationCount unchanged here; only assigning an unequal
   * list counts, while the platform also counts in-place changes.
   */
  protected fun <E> list(): StoredProperty<MutableList<E>> = add(StoredProperty(ArrayList()) { it.isEmpty() })
  protected fun <K, V> map(): StoredProperty<MutableMap<K, V>> = add(StoredProperty(LinkedHashMap()) { it.isEmpty() })

  @Transient
  open fun isEqualToDefault(): Boolean = properties.all { it.isDefault() }


  override fun equals(other: Any?): Boolean =
    other != null && other.javaClass == javaClass && (other as BaseState).properties.map { it.value } == properties.map { it.value }

  override fun hashCode(): Int = properties.map { it.value }.hashCode()

  override fun toString(): String = javaClass.simpleName + properties.map { it.value }

  class StoredProperty<T>(initialValue: T, private val isDefaultValue: (T) -> Boolean) : ReadWriteProperty<BaseState, T> {
    internal var value: T = initialValue
    internal fun isDefault() = isDefaultValue(value)

    override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      if (this.value != value) {
        this.value = value
        thisRef.incrementModificationCount()
      }
    }
  }
}
