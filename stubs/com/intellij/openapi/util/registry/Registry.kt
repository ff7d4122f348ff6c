// Stand-in for the IntelliJ Platform: Registry (values: set at run time > system property > plugin.xml <registryKey defaultValue> > the caller's default;
// a key declared nowhere reads as false/0 with a warning, where the IDE would throw)
package com.intellij.openapi.util.registry

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap

class RegistryValue internal constructor(val key: String) {
  internal fun valueOrNull(): String? = Registry.values[key] ?: System.getProperty(key)
    ?: PluginXml.extensions("com.intellij.registryKey").firstOrNull { it["key"] == key }?.get("defaultValue")

  fun asString(): String = valueOrNull() ?: "".also {
    if (Registry.undeclared.add(key)) Logger.getInstance(Registry::class.java).warn("Registry key $key is not declared in plugin.xml")
  }
  fun asBoolean(): Boolean = asString().toBoolean()
  fun asInteger(): Int = asString().toIntOrNull() ?: 0
  fun setValue(value: Boolean) = setValue(value.toString())
  fun setValue(value: String) { Registry.values[key] = value }
  override fun toString() = "$key=${valueOrNull()}"
}

object Registry {
  internal val values = ConcurrentHashMap<String, String>()
  internal val undeclared: MutableSet<String> = ConcurrentHashMap.newKeySet()

  @JvmStatic fun get(key: String): RegistryValue = RegistryValue(key)
  @JvmStatic fun `is`(key: String): Boolean = get(key).asBoolean()
  @JvmStatic fun `is`(key: String, defaultValue: Boolean): Boolean = get(key).valueOrNull()?.toBoolean() ?: defaultValue
  @JvmStatic fun intValue(key: String): Int = get(key).asInteger()
  @JvmStatic fun intValue(key: String, defaultValue: Int): Int = get(key).valueOrNull()?.toIntOrNull() ?: defaultValue
}
