/*
 * Builds a settings panel that edits a JFRConfigurationState. A radio group picks the "default" or
 * "profile" keyword or a custom file path, and all three choices are stored as one string in
 * startSetting. onReset decodes that string back into a selected button and path text, while
 * onApply and onIsModified encode the current UI through getStartSetting. The options editor is
 * bound directly to flightRecorderOptions.
 */
package com.intellij.profiler.ultimate.jfr.configuration

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.text.StringUtil
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.RawCommandLineEditor
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.toMutableProperty
import com.intellij.ui.layout.selected

internal class JFRSimpleConfigurable(private val options: JFRConfigurationState) : BoundConfigurable("") {
  /**
   * Text is split on commas and rejoined with CommaJoiner, so the editor treats each
   * comma-separated option as its own entry.
   */
  private val optionsTextField = RawCommandLineEditor({ line -> line.split(",") }, CommaJoiner)

  /**
   * These are assigned inside createPanel, so getStartSetting must not run before the panel is
   * built.
   */
  private lateinit var rbDefault: JBRadioButton
  private lateinit var rbProfile: JBRadioButton
  private lateinit var rbCustom: JBRadioButton
  private lateinit var tfConfiguration: TextFieldWithBrowseButton

  /**
   * Any other selection returns the path text, and an empty path gives null rather than "".
   */
  fun getStartSetting(): String? =
    when {
      rbDefault.isSelected -> "default"
      rbProfile.isSelected -> "profile"
      else -> StringUtil.nullize(tfConfiguration.text)
    }

  override fun createPanel(): DialogPanel = panel {
    buttonsGroup(profilerMessage("jfr.configurable.settings.label")) {
      row {
        rbDefault = radioButton(profilerMessage("jfr.configurable.settings.radiobutton.default")).comment(profilerMessage("jfr.default.settings.comment")).component
      }
      row {
        rbProfile = radioButton(profilerMessage("jfr.configurable.settings.radiobutton.profile")).comment(profilerMessage("jfr.profile.settings.comment")).component
      }
      row {
        rbCustom = radioButton(profilerMessage("jfr.configurable.settings.custom.file")).component
      }
      // The path field can only be edited while the custom button is selected.
      indent {
        row {
          tfConfiguration = textFieldWithBrowseButton(profilerMessage("dialog.title.jfr.choose.configuration"),
                                                      fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileDescriptor()).align(AlignX.FILL).component
        }
      }.enabledIf(rbCustom.selected)

      onReset {
        when (options.startSetting) {
          "default" -> rbDefault.isSelected = true
          "profile" -> rbProfile.isSelected = true
          else -> {
            rbCustom.isSelected = true
            tfConfiguration.text = StringUtil.notNullize(options.startSetting)
          }
        }
      }
      onApply {
        options.startSetting = getStartSetting()
      }
      onIsModified {
        // Nullizing the stored value makes a stored "" equal to an empty path (null), so neither
        // counts as a change.
        StringUtil.nullize(options.startSetting) != getStartSetting()
      }
    }

    row(profilerMessage("jfr.configurable.settings.vm.options.label")) {
      cell(optionsTextField).align(AlignX.FILL)
        .comment(profilerMessage("jfr.configurable.settings.vm.options.comment.text"))
        .bind(RawCommandLineEditor::getText, RawCommandLineEditor::setText, options::flightRecorderOptions.toMutableProperty())
    }
  }
}
