// Stand-in for the IntelliJ Platform: TextFieldWithBrowseButton, TextBrowseFolderListener, ValidationInfo, MessageType
package com.intellij.openapi.ui

import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import java.awt.Color
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField

/** A text field with a "…" button beside it; the browse listener fills the field with the chosen path. */
open class TextFieldWithBrowseButton @JvmOverloads constructor(val textField: JTextField = JBTextField(), browseActionListener: ActionListener? = null) :
  JPanel(BorderLayout(2, 0)) {
  val button = JButton("…")

  init {
    add(textField, BorderLayout.CENTER)
    add(button, BorderLayout.EAST)
    browseActionListener?.let(button::addActionListener)
  }

  var text: String
    get() = textField.text
    set(value) { textField.text = value }

  fun addActionListener(listener: ActionListener) = button.addActionListener(listener)

  fun addBrowseFolderListener(listener: TextBrowseFolderListener) {
    listener.textField = this
    button.addActionListener(listener)
  }

  override fun setEnabled(enabled: Boolean) {
    super.setEnabled(enabled)
    textField.isEnabled = enabled
    button.isEnabled = enabled
  }

  /**
   * Adds nothing here, because this stub offers no path completion in any field; in IntelliJ this
   * subclass turns off the completion the plain field has.
   */
  open class NoPathCompletion : TextFieldWithBrowseButton()
}

/** Opens the file chooser of [fileChooserDescriptor] at the field's path and puts the chosen path into the field. */
open class TextBrowseFolderListener @JvmOverloads constructor(val fileChooserDescriptor: FileChooserDescriptor, val project: Project? = null) : ActionListener {
  internal var textField: TextFieldWithBrowseButton? = null

  override fun actionPerformed(e: ActionEvent) {
    val field = textField ?: return
    val current = field.text.takeIf { it.isNotBlank() }?.let { LocalFileSystem.getInstance().findFileByPath(it) }
    // The chosen path goes into the field as it is, whereas IntelliJ's listener writes it with
    // system-dependent separators, which differ on Windows.
    FileChooser.chooseFile(fileChooserDescriptor, field, project, current)?.let { field.text = it.path }
  }
}

class ValidationInfo @JvmOverloads constructor(val message: String, val component: JComponent? = null) {
  override fun toString() = message
}

class MessageType private constructor(val name: String, val popupBackground: Color) {
  override fun toString() = name

  companion object {
    @JvmField val INFO = MessageType("INFO", Color(0xE6EEF7))
    @JvmField val WARNING = MessageType("WARNING", Color(0xF9F1DC))
    @JvmField val ERROR = MessageType("ERROR", Color(0xF7E4E4))
  }
}
