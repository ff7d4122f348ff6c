// Stand-in for the IntelliJ Platform: ExtensionPointName, whose extensions are the ones plugin.xml registers
package com.intellij.openapi.extensions

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Predicate

open class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = cache.getOrPut(name) {
      PluginXml.extensions(name).mapNotNull { attrs ->
        val cls = attrs["implementation"] ?: attrs["implementationClass"] ?: attrs["instance"] ?: attrs["className"] ?: return@mapNotNull null
        try {
          PluginXml.instantiate<Any>(cls)
        }
        catch (e: Throwable) {
          if (e !is ExtensionNotApplicableException && e.cause !is ExtensionNotApplicableException) {
            Logger.getInstance(ExtensionPointName::class.java).error("Cannot create extension $cls of $name", e)
          }
          null
        }
      }
    } as List<T>

  /**
   * A throwing predicate propagates here, unlike the platform, which logs it and continues.
   */
  fun findFirstSafe(predicate: Predicate<in T>): T? = extensionList.firstOrNull { predicate.test(it) }
  fun <V : T> findExtension(cls: Class<V>): V? = extensionList.firstNotNullOfOrNull { if (cls.isInstance(it)) cls.cast(it) else null }

  override fun toString(): String = name

  companion object {
    private val cache = ConcurrentHashMap<String, List<Any>>()
  }
}

class ExtensionNotApplicableException private constructor() : RuntimeException(null, null, false, false) {
  companion object {
    @JvmField val INSTANCE = ExtensionNotApplicableException()
    @JvmStatic fun create(): ExtensionNotApplicableException = INSTANCE
  }
}
