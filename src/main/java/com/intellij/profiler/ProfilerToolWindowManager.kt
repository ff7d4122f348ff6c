package com.intellij.profiler

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.profiler.api.DataReady
import com.intellij.profiler.api.ProfilerError
import com.intellij.profiler.api.ProfilerProcess
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import javax.swing.JComponent

/** Opens results, profiler sessions and other views as tabs of the Profiler tool window. */
@Service(Service.Level.PROJECT)
class ProfilerToolWindowManager(private val project: Project) {
  private var toolWindow: ToolWindow? = null

  /** Called by the tool window's factory. */
  fun initToolWindow(toolWindow: ToolWindow) {
    this.toolWindow = toolWindow
  }

  fun getToolWindow(): ToolWindow? = toolWindow ?: ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)

  /** Adds [component] as a closable tab [name] and selects it; a [Disposable] component is disposed with the tab. */
  fun addTab(component: JComponent, name: String, activate: Boolean = true): Content? {
    val window = getToolWindow()
    if (window == null) {
      LOG.warn("no $TOOL_WINDOW_ID tool window for '$name'")
      return null
    }
    val content = ContentFactory.getInstance().createContent(component, name, false)
    content.isCloseable = true
    if (component is Disposable) Disposer.register(content, component)
    window.contentManager.addContent(content)
    window.contentManager.setSelectedContent(content)
    if (activate) window.activate(null)
    return content
  }

  /** Opens [data] (read from [file], if any) in a new tab. */
  fun addDumpTab(data: com.intellij.profiler.api.ProfilerData, name: String, file: java.io.File?,
                 customLiveBars: JComponent? = null, customHeader: String? = null, customDescription: String? = null): Content? =
    addTab(ProfilerDumpPanel(project, data, file, file?.extension, customLiveBars, customHeader, customDescription), name)

  /** Shows a profiler session in a new tab: its state, and its result when it is ready. */
  fun addProfilerProcessTab(process: ProfilerProcess<*>, properties: ToolWindowActivationProperties) {
    val panel = ProfilerProcessPanel(project, process)
    val content = addTab(panel, process.targetProcess.shortName, properties.requestFocusInToolwindow) ?: return
    if (properties.showBallon) {
      notify(commonProfilerMessage("profiler.attached.balloon", process.targetProcess.fullName), MessageType.INFO)
    }
    process.addStateChangedListener { _, newState ->
      if ((newState is DataReady || newState is ProfilerError) && !Disposer.isDisposed(panel) && properties.shouldActivate()) {
        val window = getToolWindow() ?: return@addStateChangedListener
        window.contentManager.setSelectedContent(content)
        window.activate(null)
      }
    }
  }

  /** The tab showing [process], if it is still open. */
  fun findToolWindowContent(toolWindow: ToolWindow, process: ProfilerProcess<*>): Content? =
    toolWindow.contentManager.contents.firstOrNull { (it.component as? ProfilerProcessPanel)?.getProfilerProcess() === process }

  fun showWarningBalloon(message: String) {
    notify(message, MessageType.WARNING)
  }

  /** A balloon of the Profiler tool window. */
  private fun notify(message: String, type: MessageType) {
    ApplicationManager.getApplication().invokeLater {
      ToolWindowManager.getInstance(project).notifyByBalloon(TOOL_WINDOW_ID, type, message)
    }
  }

  companion object {
    const val TOOL_WINDOW_ID: String = "Profiler"

    private val LOG = Logger.getInstance(ProfilerToolWindowManager::class.java)

    @JvmStatic
    fun getInstance(project: Project): ProfilerToolWindowManager = project.getService(ProfilerToolWindowManager::class.java)
  }
}
