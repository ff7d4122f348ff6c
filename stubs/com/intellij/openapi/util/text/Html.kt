// Stand-in for the IntelliJ Platform: HtmlChunk and HtmlBuilder (HTML fragments with escaped text)
package com.intellij.openapi.util.text

abstract class HtmlChunk {
  abstract fun appendTo(sb: StringBuilder)
  open val isEmpty: Boolean get() = false

  fun wrapWith(tag: String): Element = Element(tag).child(this)
  fun wrapWith(element: Element): Element = element.child(this)
  fun bold(): Element = wrapWith("b")
  fun code(): Element = wrapWith("code")

  override fun toString(): String = StringBuilder().also { appendTo(it) }.toString()

  private class Text(private val text: String) : HtmlChunk() {
    override fun appendTo(sb: StringBuilder) { sb.append(StringUtil.escapeXmlEntities(text).replace("\n", "<br/>")) }
    override val isEmpty get() = text.isEmpty()
  }

  private class Raw(private val html: String) : HtmlChunk() {
    override fun appendTo(sb: StringBuilder) { sb.append(html) }
    override val isEmpty get() = html.isEmpty()
  }

  open class Element internal constructor(private val tag: String, private val attrs: Map<String, String> = emptyMap(), private val kids: List<HtmlChunk> = emptyList()) : HtmlChunk() {
    fun attr(name: String, value: String): Element = Element(tag, attrs + (name to value), kids)
    fun attr(name: String, value: Int): Element = attr(name, value.toString())
    fun style(style: String): Element = attr("style", style)
    fun child(chunk: HtmlChunk): Element = Element(tag, attrs, kids + chunk)
    fun children(vararg chunks: HtmlChunk): Element = Element(tag, attrs, kids + chunks)
    fun children(chunks: List<HtmlChunk>): Element = Element(tag, attrs, kids + chunks)
    fun addText(text: String): Element = child(text(text))

    override fun appendTo(sb: StringBuilder) {
      sb.append('<').append(tag)
      attrs.forEach { (k, v) -> sb.append(' ').append(k).append("=\"").append(StringUtil.escapeXmlEntities(v)).append('"') }
      if (kids.isEmpty() && tag in setOf("br", "hr", "img")) { sb.append("/>"); return }
      sb.append('>')
      kids.forEach { it.appendTo(sb) }
      sb.append("</").append(tag).append('>')
    }
  }

  /** Classes, so that `import ...HtmlChunk.div` works as it does for the IDE's Java class: `div(style)` is a `<div style=...>`. */
  @Suppress("ClassName") class div(style: String? = null) : Element("div", style?.let { mapOf("style" to it) }.orEmpty())
  @Suppress("ClassName") class span(style: String? = null) : Element("span", style?.let { mapOf("style" to it) }.orEmpty())

  companion object {
    @JvmStatic fun text(text: String): HtmlChunk = Text(text)
    @JvmStatic fun raw(html: String): HtmlChunk = Raw(html)
    @JvmStatic fun empty(): HtmlChunk = Raw("")
    @JvmStatic fun nbsp(): HtmlChunk = Raw("&nbsp;")
    @JvmStatic fun tag(tag: String): Element = Element(tag)
    @JvmStatic fun br(): Element = Element("br")
    @JvmStatic fun hr(): Element = Element("hr")
    @JvmStatic fun ul(): Element = Element("ul")
    @JvmStatic fun li(): Element = Element("li")
    @JvmStatic fun p(): Element = Element("p")
    @JvmStatic fun html(): Element = Element("html")
    @JvmStatic fun body(): Element = Element("body")
    @JvmStatic fun link(target: String, text: String): Element = Element("a").attr("href", target).addText(text)
  }
}

class HtmlBuilder {
  private val chunks = ArrayList<HtmlChunk>()

  fun append(chunk: HtmlChunk): HtmlBuilder = apply { chunks.add(chunk) }
  fun append(text: String): HtmlBuilder = append(HtmlChunk.text(text))
  fun append(builder: HtmlBuilder): HtmlBuilder = apply { chunks.addAll(builder.chunks) }
  fun br(): HtmlBuilder = append(HtmlChunk.br())
  fun nbsp(): HtmlBuilder = append(HtmlChunk.nbsp())
  fun isEmpty(): Boolean = chunks.isEmpty()
  fun wrapWith(tag: String): HtmlChunk.Element = HtmlChunk.tag(tag).children(chunks)
  fun wrapWithHtmlBody(): HtmlChunk.Element = HtmlChunk.html().child(HtmlChunk.body().children(chunks))
  override fun toString(): String = StringBuilder().also { sb -> chunks.forEach { it.appendTo(sb) } }.toString()
}
