/*
 * Edits the list of profiler configurations and the snapshot folder as a settings page. Edits stay
 * apart from the saved states until apply: new names live in names, and editors are made on a
 * state's first selection and cached. Additions and removals change only the list model.
 * isModified compares all of these with the saved configurations and folder; apply validates the
 * folder, then writes editors, names and the list, while reset rebuilds everything from the saved
 * states.
 */
package com.intellij.profiler.ultimate.settings

import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.api.configurations.ProfilerConfigurationTypeBase
import com.intellij.profiler.api.configurations.ProfilerRunConfigurationsManager
import com.intellij.profiler.api.configurations.configurationType
import com.intellij.profiler.ultimate.JavaProfilerConfigurationType
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.snapshots.SnapshotFolderValidator
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.nio.file.Path
import java.util.IdentityHashMap
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextField
import javax.swing.ListSelectionModel

/**
 * Settings | Build, Execution, Deployment | Java Profiler: the profiler configurations (add, edit, remove) and the snapshot folder.
 */
class JVMProfilerConfigurable : SearchableConfigurable {
  /**
   * The configurations as currently edited, including added and without removed ones, until apply
   * saves them.
   */
  private val model = DefaultListModel<ProfilerConfigurationState>()
  private val list = JList(model)
  /**
   * Keyed by identity, so each state instance keeps its own editor even if two states compare
   * equal.
   */
  private val editors = IdentityHashMap<ProfilerConfigurationState, UnnamedConfigurable>()
  private val editorPanel = JPanel(BorderLayout())
  private val nameField = JTextField()
  private val snapshotFolder = JTextField()
  /**
   * Pending names, also keyed by identity, which reach displayName only in apply.
   */
  private val names = IdentityHashMap<ProfilerConfigurationState, String>()
  /**
   * Set by a removal and cleared by apply and reset.
   */
  private var removed = false
  private var current: ProfilerConfigurationState? = null

  override fun getId() = ID
  override fun getDisplayName() = profilerMessage("settings.java.profiler.display.name")

  override fun createComponent(): JComponent {
    list.selectionMode = ListSelectionModel.SINGLE_SELECTION
    // Shows the pending name and the type's display name, or the raw type id when the type cannot
    // be found.
    list.setCellRenderer { _, value, _, selected, _ ->
      JLabel("${nameOf(value)} (${value.configurationType?.displayName ?: value.configurationTypeId})").apply {
        // Only the selected row is opaque, so the other rows show the list's own background.
        isOpaque = selected
        if (selected) background = list.selectionBackground
      }
    }
    // Also fires when the selection is set from code, as in addConfiguration and reset, which is
    // how their editors appear.
    list.addListSelectionListener { showEditor(list.selectedValue) }
    val add = JButton(profilerMessage("settings.java.profiler.add"))
    add.addActionListener {
      val menu = JPopupMenu()
      // Only Java profiler types that report themselves available are offered.
      for (type in configurationTypes()) {
        menu.add(JMenuItem(type.displayName).apply { addActionListener { addConfiguration(type) } })
      }
      menu.show(add, 0, add.height)
    }
    val remove = JButton(profilerMessage("settings.java.profiler.remove"))
    remove.addActionListener {
      // Removes the selected row and its cached editor and does nothing with no selection; the
      // selection change then shows another editor or none.
      list.selectedValue?.let { model.removeElementAt(list.selectedIndex); editors.remove(it); removed = true }
    }
    val left = JPanel(BorderLayout()).apply {
      add(JPanel(FlowLayout(FlowLayout.LEFT)).apply { add(add); add(remove) }, BorderLayout.NORTH)
      add(JScrollPane(list), BorderLayout.CENTER)
    }
    // Every change in the name field goes to the current state's pending name and repaints the
    // list.
    nameField.document.addDocumentListener(object : javax.swing.event.DocumentListener {
      override fun insertUpdate(e: javax.swing.event.DocumentEvent) = rename()
      override fun removeUpdate(e: javax.swing.event.DocumentEvent) = rename()
      override fun changedUpdate(e: javax.swing.event.DocumentEvent) = rename()
    })
    val folder = JPanel(BorderLayout(8, 0)).apply {
      add(JLabel(profilerMessage("settings.java.profiler.snapshot.folder")), BorderLayout.WEST)
      add(snapshotFolder, BorderLayout.CENTER)
    }
    // reset fills the list and selects the first row, which builds its editor before the panel is
    // returned.
    reset()
    return JPanel(BorderLayout(0, 8)).apply {
      preferredSize = Dimension(760, 440)
      add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, editorPanel).apply { resizeWeight = 0.3 }, BorderLayout.CENTER)
      add(folder, BorderLayout.SOUTH)
    }
  }

  private fun configurationTypes(): List<ProfilerConfigurationTypeBase<*>> =
    ProfilerConfigurationTypeBase.EP_NAME.extensionList.filter { it is JavaProfilerConfigurationType<*> && it.isAvailable }

  @Suppress("UNCHECKED_CAST")
  private fun addConfiguration(type: ProfilerConfigurationTypeBase<*>) {
    // The new state starts from the type's template, and selecting it opens its editor through the
    // selection listener.
    val state = type.getTemplateState()
    model.addElement(state)
    list.selectedIndex = model.size - 1
    list.ensureIndexIsVisible(list.selectedIndex)
  }

  @Suppress("UNCHECKED_CAST")
  private fun editorOf(state: ProfilerConfigurationState): UnnamedConfigurable? = editors.getOrPut(state) {
    val type = state.configurationType as? ProfilerConfigurationTypeBase<ProfilerConfigurationState> ?: return null
    // Each editor is reset only when first made, so later showings keep its unsaved edits.
    type.createConfigurable(state).also { it.reset() }
  }

  private fun showEditor(state: ProfilerConfigurationState?) {
    // current stays null while the name field is refilled, so setting its text fires rename
    // without renaming the previous state.
    current = null
    editorPanel.removeAll()
    if (state != null) {
      nameField.text = nameOf(state)
      editorPanel.add(JPanel(BorderLayout(8, 0)).apply {
        add(JLabel(profilerMessage("settings.java.profiler.name")), BorderLayout.WEST)
        add(nameField, BorderLayout.CENTER)
      }, BorderLayout.NORTH)
      // Editors come from the cache, but their component is asked for again on every showing.
      editorOf(state)?.createComponent()?.let { editorPanel.add(it, BorderLayout.CENTER) }
    }
    current = state
    editorPanel.revalidate()
    editorPanel.repaint()
  }

  private fun rename() {
    current?.let { names[it] = nameField.text; list.repaint() }
  }

  /**
   * A pending name wins over the saved one, and a null displayName shows as empty.
   */
  private fun nameOf(state: ProfilerConfigurationState) = names[state] ?: state.displayName.orEmpty()

  /**
   * Read from the manager on each access.
   */
  private val savedStates get() = ProfilerRunConfigurationsManager.getInstance().configurations

  /**
   * Modified if there was a removal, a pending name differs from its state's name, the list
   * differs from the saved list, an editor has changes, or the trimmed folder differs from the
   * saved one; typing a name and then typing it back counts as unchanged.
   */
  override fun isModified(): Boolean =
    removed || names.any { (state, name) -> name != state.displayName.orEmpty() } || model.elements().toList() != savedStates || editors.values.any { it.isModified() } ||
    snapshotFolder.text.trim() != CommonProfilerUISettings.getInstance().state.snapshotOptions.folder.orEmpty()

  @Throws(ConfigurationException::class)
  override fun apply() {
    // The folder is checked before anything is written, so a failed check leaves every setting as
    // it was.
    val folder = snapshotFolder.text.trim()
    if (folder.isNotEmpty()) {
      val result = SnapshotFolderValidator().validate(Path.of(folder))
      if (result is SnapshotFolderValidator.ValidationFailure) throw ConfigurationException(result.message)
    }
    // An empty field is stored as null.
    CommonProfilerUISettings.getInstance().state.snapshotOptions.folder = folder.ifEmpty { null }
    // Editors are applied first, then pending names, and then the whole list replaces the saved
    // configurations.
    editors.values.forEach { it.apply() }
    names.forEach { (state, name) -> state.displayName = name }
    ProfilerRunConfigurationsManager.getInstance().setConfigurations(model.elements().toList())
    removed = false
  }

  override fun reset() {
    // Cached editors and pending names are dropped, so edits not yet applied are lost.
    model.clear()
    editors.clear()
    names.clear()
    savedStates.forEach(model::addElement)
    removed = false
    snapshotFolder.text = CommonProfilerUISettings.getInstance().state.snapshotOptions.folder.orEmpty()
    // With no rows there is nothing to select, so the editor panel is cleared directly.
    if (!model.isEmpty) list.selectedIndex = 0 else showEditor(null)
  }

  companion object {
    const val ID = "profiler.java.configurations"
  }
}
