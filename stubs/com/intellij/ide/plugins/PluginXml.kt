// Stand-in for the IntelliJ Platform: the plugin.xml reader the stand-in host finds extensions, services and actions with
package com.intellij.ide.plugins

import com.intellij.openapi.project.Project
import org.w3c.dom.Document
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginXml {
  private val loader: ClassLoader get() = Thread.currentThread().contextClassLoader ?: PluginXml::class.java.classLoader

  /** Every META-INF/plugin.xml on the classpath, their top-level elements joined under one `idea-plugin` root. */
  val document: Document by lazy {
    val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    val result = builder.newDocument()
    val root = result.createElement("idea-plugin").also { result.appendChild(it) }
    for (url in loader.getResources("META-INF/plugin.xml")) {
      val doc = url.openStream().use { builder.parse(it) }
      val children = doc.documentElement.childNodes
      for (i in 0 until children.length) root.appendChild(result.importNode(children.item(i), true))
    }
    result
  }

  private fun Element.elements(): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

  private fun Element.attributeMap(): Map<String, String> =
    (0 until attributes.length).map { attributes.item(it) }.associate { it.nodeName to it.nodeValue }

  private val extensionCache = java.util.concurrent.ConcurrentHashMap<String, List<Map<String, String>>>()

  /** Attribute maps of the elements registered for the extension point [qualifiedName], in declaration order. */
  fun extensions(qualifiedName: String): List<Map<String, String>> = extensionCache.getOrPut(qualifiedName) {
    document.documentElement.elements().filter { it.tagName == "extensions" }.flatMap { extensions ->
      val ns = extensions.getAttribute("defaultExtensionNs").ifEmpty { extensions.getAttribute("xmlns") }
      extensions.elements().filter { (if (ns.isEmpty()) it.tagName else "$ns.${it.tagName}") == qualifiedName }.map { it.attributeMap() }
    }
  }

  /** A Kotlin `object`'s INSTANCE; else a constructor taking (Project) when [project] is given and there is one; else the no-arg one. */
  @Suppress("UNCHECKED_CAST")
  fun <T> instantiate(className: String, project: Project? = null): T = instantiate(Class.forName(className, true, loader), project) as T

  fun <T> instantiate(cls: Class<T>, project: Project? = null): T {
    val instance = try { cls.getDeclaredField("INSTANCE") } catch (_: NoSuchFieldException) { null }
    if (instance != null && java.lang.reflect.Modifier.isStatic(instance.modifiers) && instance.type == cls) {
      instance.isAccessible = true
      return cls.cast(instance.get(null))
    }
    // the constructor with the most parameters that can all be given: the project, a coroutine scope
    val ctor = cls.declaredConstructors.filter { c ->
      c.parameterTypes.all { (project != null && it.isAssignableFrom(project.javaClass)) || it == kotlinx.coroutines.CoroutineScope::class.java }
    }.maxByOrNull { it.parameterCount } ?: throw NoSuchMethodException("$cls has no constructor taking a project or nothing")
    ctor.isAccessible = true
    return cls.cast(ctor.newInstance(*ctor.parameterTypes.map {
      if (it == kotlinx.coroutines.CoroutineScope::class.java) kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob()) else project
    }.toTypedArray()))
  }
}
