/*
 * Registers the JVM DTrace profiler as a Java profiler configuration type that can only attach to
 * running processes, since createStarter returns null and so it never launches one. The settings
 * editor hands change tracking, apply and reset to a DTrace settings panel bound to the state's
 * settings and shows a note beneath it. Attaching passes a Java target, the state and 10_000 to
 * JVMDTraceProfilerProcess.attach; any other kind of target gets a rejected promise instead.
 */
package com.intellij.profiler.ultimate.jbonlymac.configurations

import com.intellij.icons.AllIcons
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.ProfilerProcess
import com.intellij.profiler.api.configurations.ProfilerAttacher
import com.intellij.profiler.api.configurations.ProfilerStarter
import com.intellij.profiler.dtrace.DTraceConfigurable
import com.intellij.profiler.ultimate.JavaProfilerConfigurationType
import com.intellij.profiler.ultimate.JavaTargetProcess
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.async.dtraceProfilerAvailable
import com.intellij.profiler.ultimate.jbonlymac.JVMDTraceProfilerProcess
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.JBBox
import com.intellij.ui.components.JBLabel
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.SwingConstants
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

class JVMDTraceProfilerConfigurationType : JavaProfilerConfigurationType<JVMDTraceProfilerConfigurationState>() {
  companion object {
    const val ID = "JVMDTraceProfilerConfiguration"
  }

  override fun getDisplayName() = "JVM DTrace based profiler"

  override fun getId() = ID

  override fun getIcon(): Icon = AllIcons.Actions.Profile

  /**
   * Evaluated on each read, because the getter calls dtraceProfilerAvailable every time rather
   * than caching the result.
   */
  override val isAvailable: Boolean
    get() = dtraceProfilerAvailable()

  override fun getTemplateState() = JVMDTraceProfilerConfigurationState.create(getDisplayName())

  override fun createConfigurable(state: JVMDTraceProfilerConfigurationState): UnnamedConfigurable {
    return object : UnnamedConfigurable {
      /**
       * One delegate per configurable, built on state.settings, so isModified, apply and reset
       * below all act on this state's settings.
       */
      private val delegate = DTraceConfigurable(state.settings)

      override fun createComponent(): JComponent = JBBox.createVerticalBox().apply {
        add(delegate.createComponent())
        // The separator and label sit under the DTrace panel to note that these settings apply
        // only when attaching.
        add(TitledSeparator())
        add(JBLabel(profilerMessage("dtrace.configurable.settings.only.attach"),
                    AllIcons.General.Information,
                    SwingConstants.LEFT))
      }

      override fun isModified() = delegate.isModified

      override fun apply() = delegate.apply()

      override fun reset() = delegate.reset()
    }
  }

  override fun createAttacher(state: JVMDTraceProfilerConfigurationState): ProfilerAttacher {
    return object : ProfilerAttacher {
      override fun attachTo(targetProcess: AttachableTargetProcess,
                            project: Project): Promise<out ProfilerProcess<out AttachableTargetProcess>> {
        // Only JavaTargetProcess is accepted here; any other attachable target resolves to a
        // rejected promise rather than throwing.
        return when (targetProcess) {
          is JavaTargetProcess ->
            JVMDTraceProfilerProcess.attach(targetProcess, state, 10_000, project)
          else ->
            Promises.rejectedPromise("Internal error: Can't attach to this process")
        }
      }
    }
  }

  override fun createStarter(state: JVMDTraceProfilerConfigurationState): ProfilerStarter? = null
}
