/*
 * Builds the settings form for the async profiler agent and binds it to a mutable configuration
 * state object. The form has an agent-options field, an agent-path chooser, a readme link and a
 * native-calls checkbox. The modified check compares the current field text and checkbox flag with
 * the stored values. Apply logs a usage event, then writes all three back into the state. Reset
 * reloads the fields from the state.
 */
package com.intellij.profiler.ultimate.async.configurations

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextBrowseFolderListener
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel

class AsyncProfilerConfigurable(private val options: AsyncProfilerConfigurationStateBase) : BoundConfigurable("") {
  /**
   * The field allows browsing for a single file; with no stored path, the empty hint shows the
   * bundled profiler version.
   */
  private val asyncAgentPath = TextFieldWithBrowseButton.NoPathCompletion().also { textField ->
    textField.addBrowseFolderListener(TextBrowseFolderListener(FileChooserDescriptorFactory.createSingleFileDescriptor()))
    (textField.textField as? JBTextField)?.also {
      it.emptyText.text = profilerMessage("settings.async.profiler.bundled.version", options.bundledAsyncProfilerVersion)
    }
    // A null or empty stored path leaves the field blank so the bundled-version hint stays
    // visible.
    options.agentPath?.let {
      if (it.isNotEmpty()) {
        textField.text = it
      }
    }
  }

  private val asyncAgentOptions = JBTextField(options.agentOptionsString)

  override fun createPanel(): DialogPanel {
    // Holds the checkbox state between the binding and the modified/apply handlers, starting from
    // the stored flag.
    var collectNativeCalls = options.collectNativeCalls
    // This is lateinit because it is assigned inside the row builder and read later by onReset.
    lateinit var collectNativeCallsCb: Cell<JBCheckBox>
    return panel {
      row(profilerMessage("settings.async.profiler.agent.options")) { cell(asyncAgentOptions).align(AlignX.FILL) }
      row(profilerMessage("settings.async.profiler.agent")) { cell(asyncAgentPath).align(AlignX.FILL) }
      row {
        browserLink(profilerMessage("settings.async.profiler.readme"), "https://github.com/jvm-profiling-tools/async-profiler")
      }
      row {
        collectNativeCallsCb = checkBox(profilerMessage("settings.async.profiler.collect.native.calls"))
          .bindSelected({ collectNativeCalls }, { collectNativeCalls = it })
      }
      onIsModified {
        // Elvis binds tighter than !=, so a null stored path or options string compares as empty
        // text.
        asyncAgentPath.text != options.agentPath ?: "" || asyncAgentOptions.text != (options.agentOptionsString ?: "") || collectNativeCalls != options.collectNativeCalls
      }
      onApply {
        ProfilerUsageTriggerCollector.logConfigurationsChanged(ProfilerUsageTriggerCollector.EditConfigurationsKind.CHANGE, options.configurationTypeId)
        options.agentPath = asyncAgentPath.text
        options.agentOptionsString = asyncAgentOptions.text
        options.collectNativeCalls = collectNativeCalls
      }
      onReset {
        asyncAgentPath.text = options.agentPath ?: ""
        asyncAgentOptions.text = options.agentOptionsString ?: ""
        // The checkbox is set directly on its component rather than through the local binding
        // variable.
        collectNativeCallsCb.component.isSelected = options.collectNativeCalls
      }
    }
  }
}
