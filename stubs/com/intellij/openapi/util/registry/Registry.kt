// Stand-in for the IntelliJ Platform: Registry (values: system property > value set at run time > plugin.xml <registryKey defaultValue> > the caller's default)
package com.intellij.openapi.util.registry

import com.intellij.ide.plugins.PluginXml
import java.util.MissingResourceException
import java.util.concurrent.ConcurrentHashMap

class RegistryValue internal constructor(val key: String) {
  fun asString(): String = Registry.values[key] ?: System.getProperty(key)
    ?: PluginXml.extensions("com.intellij.registryKey").firstOrNull { it["key"] == key }?.get("defaultValue")
    ?: throw MissingResourceException("Registry key $key is not defined", Registry::class.java.name, key)
  fun asBoolean(): Boolean = asString().toBoolean()
  fun asInteger(): Int = asString().toInt()
  fun asDouble(): Double = asString().toDouble()
  fun setValue(value: Boolean) = setValue(value.toString())
  fun setValue(value: Int) = setValue(value.toString())
  fun setValue(value: String) { Registry.values[key] = value }
  fun resetToDefault() { Registry.values.remove(key) }
  override fun toString() = "$key=${runCatching { asString() }.getOrNull()}"
}

object Registry {
  internal val values = ConcurrentHashMap<String, String>()

  @JvmStatic fun get(key: String): RegistryValue = RegistryValue(key)
  @JvmStatic fun `is`(key: String): Boolean = get(key).asBoolean()
  @JvmStatic fun `is`(key: String, defaultValue: Boolean): Boolean = try { `is`(key) } catch (_: MissingResourceException) { defaultValue }
  @JvmStatic fun intValue(key: String): Int = get(key).asInteger()
  @JvmStatic fun intValue(key: String, defaultValue: Int): Int = try { intValue(key) } catch (_: MissingResourceException) { defaultValue }
  @JvmStatic fun doubleValue(key: String, defaultValue: Double): Double = try { get(key).asDouble() } catch (_: MissingResourceException) { defaultValue }
  @JvmStatic fun stringValue(key: String): String = get(key).asString()
}
