// Stand-in for the IntelliJ Platform: HtmlChunk and HtmlBuilder (HTML fragments with escaped text)
package com.intellij.openapi.util.text

abstract class HtmlChunk {
  abstract fun appendTo(sb: StringBuilder)

  fun wrapWith(tag: String): Element = Element(tag).child(this)

  override fun toString(): String = StringBuilder().also { appendTo(it) }.toString()

  private class Text(private val text: String) : HtmlChunk() {
    // Newlines become <br/> in this stub, while the platform's text chunk only escapes the text.
    override fun appendTo(sb: StringBuilder) { sb.append(StringUtil.escapeXmlEntities(text).replace("\n", "<br/>")) }
  }

  open class Element internal constructor(private val tag: String, private val attrs: Map<String, String> = emptyMap(), private val kids: List<HtmlChunk> = emptyList()) : HtmlChunk() {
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
    @JvmStatic fun br(): Element = Element("br")
    @JvmStatic fun ul(): Element = Element("ul")
    @JvmStatic fun html(): Element = Element("html")
    @JvmStatic fun body(): Element = Element("body")
  }
}

class HtmlBuilder {
  private val chunks = ArrayList<HtmlChunk>()

  fun append(chunk: HtmlChunk): HtmlBuilder = apply { chunks.add(chunk) }
  fun append(text: String): HtmlBuilder = append(HtmlChunk.text(text))
  fun wrapWithHtmlBody(): HtmlChunk.Element = HtmlChunk.html().child(HtmlChunk.body().children(chunks))
  override fun toString(): String = StringBuilder().also { sb -> chunks.forEach { it.appendTo(sb) } }.toString()
}
