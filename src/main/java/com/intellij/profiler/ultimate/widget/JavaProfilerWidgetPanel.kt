/*
 * Shows a live widget for a profiled Java run: a recording timer, a card panel of
 * start/stop/show-results buttons and a CPU and memory chart. The outer panel listens to the
 * profiler process's state changes and to the target process's termination. Each event is posted
 * to the UI thread and passed to all three parts through the MyWidgetPart callbacks. Inactive
 * empties the panel so its waiting text shows, and Attached puts the content back. The parts are
 * registered as disposable children, so disposing the panel disposes them too.
 */
package com.intellij.profiler.ultimate.widget

import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.colors.FontPreferences
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.actions.ImportProfilerResultAction
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.Attached
import com.intellij.profiler.api.DataReady
import com.intellij.profiler.api.Disposed
import com.intellij.profiler.api.Inactive
import com.intellij.profiler.api.ParsingData
import com.intellij.profiler.api.ProfilerError
import com.intellij.profiler.api.ProfilerProcess
import com.intellij.profiler.api.ProfilerState
import com.intellij.profiler.api.ReadingData
import com.intellij.profiler.api.RecoveredFromProfilerError
import com.intellij.profiler.api.Terminated
import com.intellij.profiler.api.monitor.CpuMemoryChartColors
import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.durationToCompactString
import com.intellij.profiler.statistics.SnapshotImportEventData
import com.intellij.profiler.statistics.SnapshotImportOrigin
import com.intellij.profiler.statistics.SnapshotImportSource
import com.intellij.profiler.ultimate.JavaProfilerProcess
import com.intellij.ui.CardLayoutPanel
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.util.concurrency.EdtExecutorService
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.time.Duration
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.Icon
import javax.swing.JButton

internal class JavaProfilerWidgetPanel(
  private val configuration: RunConfigurationBase<*>,
  initialProfilerProcess: JavaProfilerProcess<*>
) : JBPanelWithEmptyText(BorderLayout()), Disposable {
  /**
   * Read lazily by the timer and the button controller, so whichever process is stored here at the
   * moment of use is the one they act on.
   */
  @JvmField
  internal var profilerProcess: JavaProfilerProcess<*>

  /**
   * A provider lambda rather than the process itself, so each tick reads the current value of
   * profilerProcess.
   */
  private val timer = MyTimer { this.profilerProcess }
  private val controller = MyRecordingController()
  private val cpuAndMemoryPanel: MyCpuAndMemoryPanel
  private val panel: BorderLayoutPanel
  private val myParts: List<MyWidgetPart>

  /**
   * Written on the termination listener's thread and read elsewhere, hence volatile; it stays -1
   * until the target process terminates.
   */
  @Volatile
  @JvmField
  internal var processExitCode: Int = -1

  /**
   * Always reports the theme background, whatever background was set on the panel.
   */
  override fun getBackground(): Color = JBColor.background()

  init {
    this.profilerProcess = initialProfilerProcess

    val myCpuAndMemoryPanel = MyCpuAndMemoryPanel(JavaProfilerWidgetLiveChart(profilerProcess))
    cpuAndMemoryPanel = myCpuAndMemoryPanel

    panel = BorderLayoutPanel().apply {
      border = JBUI.Borders.empty(16, 13, 10, 13)

      addToTop(BorderLayoutPanel().apply {
        addToLeft(controller.panel)
        addToCenter(timer)
      })

      addToCenter(myCpuAndMemoryPanel)
      // Runs after all children are added, so only the components present at this point are
      // visited.
      UIUtil.forEachComponentInHierarchy(this, MakeNonOpaque)
    }

    // Only the width is forced to at least 400; the current minimum height is kept.
    minimumSize = Dimension(400, minimumSize.height)
    myParts = listOf(timer, controller, cpuAndMemoryPanel)
    myParts.forEach { Disposer.register(this, it) }

    // Renders the current state at once, then follows later state changes.
    initProfilerProcess(initialProfilerProcess)
    // The exit code is stored before the UI update is posted, and the listener removes itself so
    // termination is handled once.
    initialProfilerProcess.targetProcessHandler.addProcessListener(object : ProcessAdapter() {
      override fun processTerminated(event: ProcessEvent) {
        processExitCode = event.exitCode
        UIUtil.invokeLaterIfNeeded {
          myParts.forEach { it.processTerminated() }
          revalidate()
          repaint()
        }
        initialProfilerProcess.targetProcessHandler.removeProcessListener(this)
      }
    })
  }

  /**
   * The guard in updatePanel checks the handler of the profilerProcess field, not the handler of
   * the process passed here.
   */
  internal fun initProfilerProcess(profilerProcess: ProfilerProcess<*>) {
    updatePanel(profilerProcess.state)
    profilerProcess.addStateChangedListener { _, newState -> this.updatePanel(newState) }
  }

  private fun updatePanel(newState: ProfilerState) {
    // Once the target is stopping, state changes are ignored, so a later state such as DataReady
    // cannot overwrite the terminated look set by processTerminated.
    if (profilerProcess.targetProcessHandler.isProcessTerminating || profilerProcess.targetProcessHandler.isProcessTerminated) return

    UIUtil.invokeLaterIfNeeded {
      when (newState) {
        Inactive -> {
          panel.isEnabled = false
          emptyText.clear()
          emptyText.appendText(commonProfilerMessage("run.profiler.waiting"))
          // Leaves the panel empty so that its empty text is what is shown.
          removeAll()
        }
        Attached -> {
          panel.isEnabled = true
          // AWT removes a component from its old parent before adding it, so attaching again does
          // not duplicate the content panel.
          add(panel, BorderLayout.CENTER)
          myParts.forEach { it.profilerAttached() }
        }
        Terminated, Disposed, -> myParts.forEach { it.processTerminated() }
        // Every state after recording stops goes to profilerDetached; the parts decide what the
        // exact state means.
        ReadingData, is DataReady, ParsingData, is ProfilerError, RecoveredFromProfilerError -> {
          myParts.forEach { it.profilerDetached(newState) }
        }
      }
      // Needed because components may have been added or removed above.
      revalidate()
      repaint()
    }
  }

  /**
   * The parts are disposed through their Disposer registration with this panel.
   */
  override fun dispose() {}

  /**
   * The buttons are built on first access, each by a factory object passed to lazy.
   */
  internal inner class MyRecordingController : MyWidgetPart {
    internal val stopRecordingShowResultsButton: JButton by lazy(StopAndShowResultsButtonFactory(this@JavaProfilerWidgetPanel, this))
    internal val startRecordingButton: JButton by lazy(StartRecordingButtonFactory(this@JavaProfilerWidgetPanel))
    internal val showResultsButton: JButton by lazy(ShowResultsButtonFactory(this@JavaProfilerWidgetPanel, this))
    val panel: CardLayoutPanel<MyControllerButtonStates, MyControllerButtonStates, JButton> = RecordingButtonCards(this)
    /**
     * Consumed in profilerDetached: when it is set and DataReady arrives, the profiler tool window
     * is opened once; termination clears it.
     */
    internal var switchWindowOnDataReadyRequired = false

    override fun profilerAttached() {
      panel.select(MyControllerButtonStates.STOP_RECORDING, true)
    }

    override fun profilerDetached(exactState: ProfilerState) {
      // An attachable target can be recorded again, so Start is offered; otherwise only the
      // results can be shown.
      if (profilerProcess.targetProcess is AttachableTargetProcess) {
        panel.select(MyControllerButtonStates.START_RECORDING, true)
      }
      else {
        panel.select(MyControllerButtonStates.SHOW_RESULTS, true)
      }
      // The flag is cleared before the window is shown, so one request causes one switch.
      if (exactState is DataReady && switchWindowOnDataReadyRequired) {
        switchWindowOnDataReadyRequired = false
        showToolWindowContent()
      }
    }

    override fun processTerminated() {
      switchWindowOnDataReadyRequired = false
      panel.select(MyControllerButtonStates.SHOW_RESULTS, true)
    }

    /**
     * Selects and activates this process's tab in the Profiler tool window; if the window is
     * missing nothing happens, and if the tab is missing the dump file is imported again.
     */
    internal fun showToolWindowContent() {
      val project = configuration.project
      val toolWindowManager = ToolWindowManager.getInstance(project)
      val toolWindow = toolWindowManager.getToolWindow("Profiler")
      if (toolWindow == null) {
        onCannotFindToolWindow()
        return
      }
      val profilerToolWindowManager = ProfilerToolWindowManager.getInstance(project)
      val content = profilerToolWindowManager.findToolWindowContent(toolWindow, profilerProcess)
      if (content == null) {
        onCannotFindContent()
        return
      }
      toolWindow.contentManager.setSelectedContent(content)
      toolWindow.activate(null)
    }

    private fun onCannotFindToolWindow() {
    }

    /**
     * Imports the dump written when the target finished, tagged as reopened from the widget.
     */
    private fun onCannotFindContent() {
      ImportProfilerResultAction.importProfilerDump(
        profilerProcess.project,
        profilerProcess.dumpFileWhenTargetProcessFinished,
        customLiveBars = null,
        customHeader = null,
        customDescription = null,
        SnapshotImportEventData(SnapshotImportOrigin.REOPEN_FROM_WIDGET, SnapshotImportSource.External)
      )
    }

    override fun dispose() {
    }
  }

  /**
   * Paints a right-aligned rounded box holding the record icon and the elapsed time, refreshed
   * once a second while attached.
   */
  private class MyTimer(private val currentProcessProvider: () -> ProfilerProcess<*>) : BorderLayoutPanel(), MyWidgetPart {
    private var myTimeString = "00:00"
    /**
     * Both are set only by setActive or setInactive, and paintComponent reads them, so one of
     * those must run before the first paint.
     */
    private lateinit var myCurrentIcon: Icon
    private lateinit var myForeground: Color
    private var durationUpdater: ScheduledFuture<*>? = null

    override fun paintComponent(g: Graphics) {
      super.paintComponent(g)
      if (g is Graphics2D) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      }
      g.font = FONT
      val time = myTimeString
      val icon = myCurrentIcon
      val fm = g.fontMetrics
      val timeWidth = fm.stringWidth(time)
      // With a 16 px icon and 40 px of text: 6 + 16 + 7 + 40 + 6 = 75 px.
      val totalWidth = LEFT_RIGHT_BORDER + myCurrentIcon.iconWidth + ICON_TEXT_GAP + timeWidth + LEFT_RIGHT_BORDER
      val totalHeight = TIMER_HEIGHT
      // Centres the 24 px box vertically; a height of 32 gives 4.
      val rectStartY = (height - TIMER_HEIGHT) / 2
      // The right margin equals the top margin: a width of 200 with rectStartY 4 gives 196, so a
      // 75 px box spans x 121 to 196.
      val componentWidth = width - rectStartY

      // The box background is drawn only when a timer background colour is defined.
      CpuMemoryChartColors.timerBackground?.also {
        g.color = it
        g.fillRoundRect(componentWidth - totalWidth, rectStartY, totalWidth, totalHeight, ARC_SIZE, ARC_SIZE)
      }

      icon.paintIcon(this, g, componentWidth - totalWidth + LEFT_RIGHT_BORDER, (height - icon.iconHeight) / 2)
      g.color = myForeground
      // The baseline is placed so that the text's ascent-plus-descent block sits centred in the
      // component's height.
      g.drawString(time, componentWidth - totalWidth + LEFT_RIGHT_BORDER + myCurrentIcon.iconWidth + ICON_TEXT_GAP, fm.ascent + (height - (fm.ascent + fm.descent)) / 2)
    }

    override fun profilerAttached() {
      setActive()
      // An initial delay of 0 shows the time at once; the EDT executor runs every tick on the UI
      // thread, where repaint is called.
      durationUpdater = EdtExecutorService.getScheduledExecutorInstance().scheduleWithFixedDelay(::updateProfilingDuration, 0, 1, TimeUnit.SECONDS)
    }

    override fun profilerDetached(exactState: ProfilerState) = doTerminate()

    override fun processTerminated() = doTerminate()

    /**
     * Can be called more than once: the future is cancelled only if present and then cleared.
     */
    private fun doTerminate() {
      durationUpdater?.cancel(true)
      durationUpdater = null
      setInactive()
    }

    override fun dispose() = doTerminate()

    private fun updateProfilingDuration() {
      // Elapsed time since the current process's attach timestamp, read on each tick through the
      // provider.
      val duration = Duration.ofMillis(System.currentTimeMillis() - currentProcessProvider().attachedTimestamp)
      myTimeString = durationToCompactString(duration)
      repaint()
    }

    private fun setInactive() {
      myCurrentIcon = IconLoader.getDisabledIcon(AllIcons.Profiler.Rec)
      myForeground = CpuMemoryChartColors.timerDisabledForeground
    }

    private fun setActive() {
      myCurrentIcon = AllIcons.Profiler.Rec
      myForeground = CpuMemoryChartColors.timerForeground
    }

    companion object {
      private val FONT: Font = Font("JetBrains Mono", Font.PLAIN, FontPreferences.DEFAULT_FONT_SIZE)

      private const val TIMER_HEIGHT = 24
      private const val LEFT_RIGHT_BORDER = 6
      private const val ICON_TEXT_GAP = 7
      private const val ARC_SIZE = 3
    }
  }

  internal inner class MyCpuAndMemoryPanel(private val liveChart: JavaProfilerWidgetLiveChart) : JBPanelWithEmptyText(BorderLayout()),
                                                                                                 MyWidgetPart {
    init {
      border = JBUI.Borders.empty(0, 3)
      add(liveChart, BorderLayout.CENTER)
      liveChart.errorHandler = ChartErrorMessage(this@JavaProfilerWidgetPanel, this)
    }

    /**
     * The chart restarts on every attach and is disabled only when the target process terminates.
     */
    override fun profilerAttached() = liveChart.restart(JavaProfilerWidgetLiveChart.ChartsTerminationStrategy.NONE)

    /**
     * Detaching leaves the chart unchanged, so the recorded curves stay visible.
     */
    override fun profilerDetached(exactState: ProfilerState) = Unit

    override fun processTerminated() = liveChart.cancel(JavaProfilerWidgetLiveChart.ChartsTerminationStrategy.DISABLE)

    override fun dispose() = Disposer.dispose(liveChart)
  }

  enum class MyControllerButtonStates {
    START_RECORDING, STOP_RECORDING, SHOW_RESULTS
  }

  /**
   * Callbacks that updatePanel and the termination listener send to every part, always on the UI
   * thread.
   */
  internal interface MyWidgetPart : Disposable {
    fun profilerAttached()

    fun profilerDetached(exactState: ProfilerState)

    fun processTerminated()
  }

  companion object {
    internal val LOG: Logger = Logger.getInstance(JavaProfilerWidgetPanel::class.java)
  }
}
