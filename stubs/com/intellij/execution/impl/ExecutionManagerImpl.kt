// Stand-in for the IntelliJ Platform: DefaultJavaProgramRunner and ExecutionManagerImpl (runs a profile's state and
// hands the run content, a console on the started process, to the environment's callback)
package com.intellij.execution.impl

import com.intellij.execution.DefaultRunExecutor
import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RunnerSettings
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.JvmPatchableProgramRunner
import com.intellij.execution.runners.RunConfigurationWithSuppressedDefaultRunAction
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.ExecutionDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class DefaultJavaProgramRunner : JvmPatchableProgramRunner<RunnerSettings>() {
  override fun getRunnerId(): String = "Run"

  override fun canRun(executorId: String, profile: RunProfile): Boolean =
    executorId == DefaultRunExecutor.EXECUTOR_ID && profile is RunConfigurationBase<*> && profile !is RunConfigurationWithSuppressedDefaultRunAction

  @Throws(ExecutionException::class)
  override fun execute(environment: ExecutionEnvironment) {
    val state = environment.state ?: return
    ExecutionManagerImpl.getInstance(environment.project).startRunProfile(environment, state)
  }
}

open class ExecutionManagerImpl(val project: Project) {
  /** Executes [state]: its process starts and the run content goes to the callback. */
  @Throws(ExecutionException::class)
  fun startRunProfile(environment: ExecutionEnvironment, state: RunProfileState): RunContentDescriptor? {
    val result = state.execute(environment.executor, environment.runner) ?: return null
    val console = result.executionConsole
    val panel = RunContentPanel(console?.getComponent() ?: JPanel(), environment)
    val descriptor = RunContentDescriptor(console, result.processHandler, panel, environment.runProfile.name)
    panel.descriptor = descriptor
    // Nothing is put into a Run tool window tab here, unlike the platform, which shows the
    // descriptor's component as run content.
    environment.callback?.processStarted(descriptor)
    result.processHandler.startNotify()
    return descriptor
  }

  /** The run content's component: the console, handing the run's descriptor and environment to actions performed in it. */
  private class RunContentPanel(console: JComponent, val environment: ExecutionEnvironment) : JPanel(BorderLayout()), DataProvider {
    var descriptor: RunContentDescriptor? = null

    init {
      add(console, BorderLayout.CENTER)
    }

    override fun getData(dataId: String): Any? = when (dataId) {
      LangDataKeys.RUN_CONTENT_DESCRIPTOR.name -> descriptor
      ExecutionDataKeys.EXECUTION_ENVIRONMENT.name -> environment
      CommonDataKeys.PROJECT.name -> environment.project
      else -> null
    }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ExecutionManagerImpl = project.getService(ExecutionManagerImpl::class.java)

    @JvmStatic fun isProcessRunning(descriptor: RunContentDescriptor?): Boolean =
      descriptor?.processHandler?.let { !it.isProcessTerminated } ?: false
  }
}
