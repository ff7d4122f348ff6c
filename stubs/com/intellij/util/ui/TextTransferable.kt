// Stand-in for the IntelliJ Platform: TextTransferable (text for the clipboard as HTML and plain text)
package com.intellij.util.ui

import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.SimpleTextAttributes
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

class TextTransferable @JvmOverloads constructor(private val html: CharSequence, private val plain: CharSequence = html) : Transferable {
  /**
   * Only one HTML flavor and the string flavor, unlike the platform class, which offers further
   * HTML and plain-text flavors.
   */
  private val flavors = arrayOf(DataFlavor("text/html;class=java.lang.String"), DataFlavor.stringFlavor)

  override fun getTransferDataFlavors(): Array<DataFlavor> = flavors.clone()
  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavors.any { it.equals(flavor) }
  override fun getTransferData(flavor: DataFlavor): Any = when {
    flavor.equals(flavors[0]) -> html.toString()
    flavor.equals(DataFlavor.stringFlavor) -> plain.toString()
    else -> throw UnsupportedFlavorException(flavor)
  }

  /** Collects appended fragments as plain text. */
  class ColoredStringBuilder : ColoredTextContainer {
    val builder = StringBuilder()
    override fun append(fragment: String, attributes: SimpleTextAttributes) { builder.append(fragment) }
  }
}
