package com.intellij.profiler.dtrace

import com.intellij.openapi.components.BaseState
import com.intellij.profiler.commonProfilerMessage
import com.intellij.util.xmlb.annotations.Attribute
import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

/** Settings of a DTrace sampling profiler: samples per second and the deepest stack kept. */
class SimpleProfilerSettingsState : BaseState() {
  @get:Attribute
  var frequency by property(DEFAULT_FREQUENCY)

  @get:Attribute
  var maxStackDepth by property(DEFAULT_STACK_DEPTH)

  companion object {
    const val DEFAULT_FREQUENCY = 997
    const val DEFAULT_STACK_DEPTH = 1000
  }
}

/** New default settings (a new object each time: settings are changed in place). */
val defaultDTraceSettings: SimpleProfilerSettingsState get() = SimpleProfilerSettingsState()

/** The DTrace script sampling the user stacks of the target (`-p PID`) per thread. */
fun cpuProfilerScript(settings: SimpleProfilerSettingsState): String =
  "profile-${settings.frequency} /pid == \$target/ { @[tid, ustack(${settings.maxStackDepth})] = count(); }"

/** Edits [settings]. */
class DTraceConfigurable(private val settings: SimpleProfilerSettingsState) {
  private val frequency = JSpinner(SpinnerNumberModel(settings.frequency, 1, 10_000, 1))
  private val depth = JSpinner(SpinnerNumberModel(settings.maxStackDepth, 1, 100_000, 1))

  fun createComponent(): JComponent = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    add(JPanel(FlowLayout(FlowLayout.LEFT)).apply { add(JLabel(commonProfilerMessage("dtrace.settings.frequency"))); add(frequency) })
    add(JPanel(FlowLayout(FlowLayout.LEFT)).apply { add(JLabel(commonProfilerMessage("dtrace.settings.stack.depth"))); add(depth) })
  }

  val isModified: Boolean get() = frequency.value != settings.frequency || depth.value != settings.maxStackDepth

  fun apply() {
    settings.frequency = frequency.value as Int
    settings.maxStackDepth = depth.value as Int
  }

  fun reset() {
    frequency.value = settings.frequency
    depth.value = settings.maxStackDepth
  }
}
