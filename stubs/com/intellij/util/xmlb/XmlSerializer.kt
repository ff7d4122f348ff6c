// Stand-in for the IntelliJ Platform: XmlSerializer, writing a settings bean's read/write properties to XML and back
package com.intellij.util.xmlb

import com.intellij.util.xmlb.annotations.Transient
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/** A bean property: a public getter with a setter, or a getter of a mutable collection/map (updated in place). */
private class BeanProperty(val name: String, val getter: Method, val setter: Method?)

object XmlSerializer {
  /**
   * Only getter-based properties are collected, so public fields, which the platform serializer
   * also binds, are never written or read.
   */
  private fun properties(cls: Class<*>): List<BeanProperty> = cls.methods.mapNotNull { m ->
    if (m.parameterCount != 0 || Modifier.isStatic(m.modifiers) || m.returnType == Void.TYPE || m.declaringClass == Any::class.java) return@mapNotNull null
    val name = when {
      m.name.startsWith("get") && m.name.length > 3 -> m.name.substring(3)
      m.name.startsWith("is") && m.name.length > 2 && m.returnType == java.lang.Boolean.TYPE -> m.name.substring(2)
      else -> return@mapNotNull null
    }
    // Only @Transient excludes a property here, and other binding annotations of the platform
    // serializer, such as @Property, @Tag or @OptionTag, have no effect on names or layout.
    if (m.isAnnotationPresent(Transient::class.java) || (name == "State" && com.intellij.openapi.components.PersistentStateComponent::class.java.isAssignableFrom(cls))) return@mapNotNull null
    val setter = cls.methods.firstOrNull { it.name == "set$name" && it.parameterCount == 1 && !it.isAnnotationPresent(Transient::class.java) }
    if (setter == null && !MutableCollection::class.java.isAssignableFrom(m.returnType) && !MutableMap::class.java.isAssignableFrom(m.returnType)) return@mapNotNull null
    BeanProperty(name.replaceFirstChar { it.lowercase() }, m, setter)
  }.sortedBy { it.name }

  fun write(bean: Any, doc: Document, tag: String = "bean"): Element = value(doc, tag, bean)!!

  /**
   * Each value carries a type code in attribute t and its text in v, a layout of its own that the
   * platform serializer, which writes simple options as option elements with name and value
   * attributes, does not produce or read.
   */
  private fun value(doc: Document, tag: String, v: Any?): Element? {
    val e = doc.createElement(tag)
    when (v) {
      null -> e.setAttribute("null", "true")
      is String -> { e.setAttribute("t", "s"); e.setAttribute("v", v) }
      is Int -> { e.setAttribute("t", "i"); e.setAttribute("v", v.toString()) }
      is Long -> { e.setAttribute("t", "l"); e.setAttribute("v", v.toString()) }
      is Boolean -> { e.setAttribute("t", "z"); e.setAttribute("v", v.toString()) }
      is Double -> { e.setAttribute("t", "d"); e.setAttribute("v", v.toString()) }
      is Float -> { e.setAttribute("t", "f"); e.setAttribute("v", v.toString()) }
      is Enum<*> -> { e.setAttribute("t", "e"); e.setAttribute("class", v.declaringJavaClass.name); e.setAttribute("v", v.name) }
      is Collection<*> -> { e.setAttribute("t", "list"); v.forEach { item -> value(doc, "item", item)?.let(e::appendChild) } }
      is Map<*, *> -> {
        e.setAttribute("t", "map")
        v.forEach { (k, item) -> e.appendChild(doc.createElement("entry").apply { appendChild(value(doc, "key", k)); appendChild(value(doc, "value", item)) }) }
      }
      else -> {
        // a bean: a settings class made with its no-arg constructor when read back
        if (v.javaClass.name.startsWith("java.") || v.javaClass.declaredConstructors.none { it.parameterCount == 0 }) return null
        e.setAttribute("t", "bean"); e.setAttribute("class", v.javaClass.name)
        for (p in properties(v.javaClass)) value(doc, "option", p.getter.invoke(v))?.let { it.setAttribute("name", p.name); e.appendChild(it) }
      }
    }
    return e
  }

  private fun Element.children(tag: String): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == tag }

  private fun read(e: Element): Any? {
    if (e.getAttribute("null") == "true") return null
    val v = e.getAttribute("v")
    return when (e.getAttribute("t")) {
      "s" -> v
      "i" -> v.toInt()
      "l" -> v.toLong()
      "z" -> v.toBoolean()
      "d" -> v.toDouble()
      "f" -> v.toFloat()
      "e" -> Class.forName(e.getAttribute("class")).enumConstants.first { (it as Enum<*>).name == v }
      "list" -> e.children("item").mapTo(ArrayList()) { read(it) }
      "map" -> e.children("entry").associateTo(LinkedHashMap()) { read(it.children("key")[0]) to read(it.children("value")[0]) }
      "bean" -> {
        val cls = Class.forName(e.getAttribute("class"), true, Thread.currentThread().contextClassLoader ?: javaClass.classLoader)
        cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance().also { readInto(it, e) }
      }
      else -> null
    }
  }

  /** Sets the properties of [bean] from [element] (written by [write]); properties not in [element] keep their value. */
  fun readInto(bean: Any, element: Element) {
    val options = element.children("option").associateBy { it.getAttribute("name") }
    for (p in properties(bean.javaClass)) {
      val option = options[p.name] ?: continue
      try {
        val value = read(option)
        val current = p.getter.invoke(bean)
        when {
          p.setter != null -> p.setter.invoke(bean, convert(value, p.setter.parameterTypes[0]))
          current is MutableCollection<*> && value is Collection<*> -> { @Suppress("UNCHECKED_CAST") (current as MutableCollection<Any?>).apply { clear(); addAll(value) } }
          current is MutableMap<*, *> && value is Map<*, *> -> { @Suppress("UNCHECKED_CAST") (current as MutableMap<Any?, Any?>).apply { clear(); putAll(value) } }
        }
      }
      catch (e: Exception) {
        com.intellij.openapi.diagnostic.Logger.getInstance(XmlSerializer::class.java).warn("Cannot read ${p.name} of ${bean.javaClass.name}", e)
      }
    }
  }

  private fun convert(value: Any?, type: Class<*>): Any? = when {
    value is Collection<*> && type.isAssignableFrom(LinkedHashSet::class.java) && !type.isAssignableFrom(ArrayList::class.java) -> LinkedHashSet(value)
    value is Collection<*> && type.isArray -> value.toTypedArray()
    else -> value
  }

  fun save(bean: Any, file: Path) {
    val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
    doc.appendChild(write(bean, doc, "component"))
    Files.createDirectories(file.parent)
    val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
    TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.INDENT, "yes") }
      .transform(DOMSource(doc), StreamResult(tmp.toFile()))
    Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
  }

  fun load(bean: Any, file: Path) {
    readInto(bean, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).documentElement)
  }
}
