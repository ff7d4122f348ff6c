// Stand-in for the IntelliJ Platform: settings pages (Configurable) and ShowSettingsUtil (a modal OK/Cancel dialog)
package com.intellij.openapi.options

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent
import javax.swing.JOptionPane

open class ConfigurationException(message: String?, val title: String = "Cannot Save Settings") : Exception(message)

interface UnnamedConfigurable {
  fun createComponent(): JComponent?
  fun isModified(): Boolean
  @Throws(ConfigurationException::class)
  fun apply()
  fun reset() {}
  fun disposeUIResources() {}
}

interface Configurable : UnnamedConfigurable {
  fun getDisplayName(): String
  fun getHelpTopic(): String? = null
}

interface SearchableConfigurable : Configurable {
  fun getId(): String
}

/** A configurable whose page is a Kotlin UI DSL panel: modified/apply/reset go to the panel's bindings. */
abstract class BoundConfigurable(private val displayName: String, private val helpTopic: String? = null) : Configurable {
  private var panel: DialogPanel? = null

  abstract fun createPanel(): DialogPanel

  override fun getDisplayName(): String = displayName
  override fun getHelpTopic(): String? = helpTopic
  override fun createComponent(): JComponent = panel ?: createPanel().also { panel = it }
  override fun isModified(): Boolean = panel?.isModified() ?: false
  override fun apply() { panel?.apply() }
  override fun reset() { createComponent(); panel!!.reset() } // as in IntelliJ, reset creates the panel
  override fun disposeUIResources() { panel = null }
}

open class ShowSettingsUtil {
  /** Shows [configurable] in a modal dialog; OK applies it (a [ConfigurationException] is shown and the dialog stays). */
  open fun editConfigurable(project: Project?, configurable: Configurable): Boolean {
    val component = configurable.createComponent() ?: return false
    configurable.reset()
    try {
      while (JOptionPane.showConfirmDialog(null, component, configurable.getDisplayName(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
        try {
          configurable.apply()
          return true
        }
        catch (e: ConfigurationException) {
          JOptionPane.showMessageDialog(null, e.message, e.title, JOptionPane.ERROR_MESSAGE)
        }
      }
      return false
    }
    finally {
      configurable.disposeUIResources()
    }
  }

  /**
   * A new instance of the class is made and shown alone, whereas IntelliJ opens the whole Settings
   * dialog at that page.
   */
  open fun <T : Configurable> showSettingsDialog(project: Project?, configurableClass: Class<T>) {
    editConfigurable(project, PluginXml.instantiate(configurableClass, project))
  }

  /**
   * Only the one matching page is shown, and nothing happens when no plugin.xml entry has that
   * display name or id; IntelliJ opens the whole Settings dialog with that page selected.
   */
  open fun showSettingsDialog(project: Project?, nameToSelect: String) {
    val entry = (PluginXml.extensions("com.intellij.applicationConfigurable") + PluginXml.extensions("com.intellij.projectConfigurable"))
      .firstOrNull { it["displayName"] == nameToSelect || it["id"] == nameToSelect } ?: return
    editConfigurable(project, PluginXml.instantiate<Configurable>(entry["instance"] ?: entry["provider"] ?: return, project))
  }

  companion object {
    private val instance = ShowSettingsUtil()
    @JvmStatic fun getInstance(): ShowSettingsUtil = instance
  }
}
