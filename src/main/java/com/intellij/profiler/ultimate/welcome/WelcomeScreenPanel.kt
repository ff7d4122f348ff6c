/*
 * Builds a two-pane profiler home view. The left pane is a tree-table of local Java processes with
 * their CPU load. The right pane lists the project's recent snapshots and offers an open button
 * and file drag-and-drop import. Process rows are refreshed by a self-rescheduling request on a
 * pooled-thread alarm, which starts in addNotify and stops in removeNotify or dispose. Each
 * refresh computes rows off the UI thread and hands them to MyProcessModel on the event thread,
 * where the model diffs them by pid and fires insert and remove events. One hover listener, shared
 * by both trees, moves the selection to the row under the mouse. The context actions and click
 * handlers act on that selection.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.icons.AllIcons
import com.intellij.ide.actions.RevealFileAction
import com.intellij.ide.dnd.FileCopyPasteUtil
import com.intellij.ide.ui.laf.darcula.DarculaTableHeaderUI
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk.div
import com.intellij.openapi.util.text.HtmlChunk.span
import com.intellij.openapi.util.text.StringUtil
import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.actions.ImportProfilerResultAction
import com.intellij.profiler.api.ProfileHistoryConfiguration
import com.intellij.profiler.api.ProfilerDumpDescriptor
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector.WelcomePanelActionFusDescriptor.OPEN_RECENT_CLICK
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector.WelcomePanelActionFusDescriptor.OPEN_SNAPSHOT_BUTTON
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector.WelcomePanelActionFusDescriptor.OPEN_SNAPSHOT_HINT
import com.intellij.profiler.statistics.SnapshotImportEventData
import com.intellij.profiler.statistics.SnapshotImportOrigin
import com.intellij.profiler.statistics.SnapshotImportSource
import com.intellij.profiler.ui.BACKGROUND
import com.intellij.profiler.ui.applyDefaultBackground
import com.intellij.profiler.ui.treetable.DefaultTreeTableCellRenderer
import com.intellij.profiler.ui.treetable.MouseAwareTreeCellRendererPanel
import com.intellij.profiler.ultimate.JavaTargetProcess
import com.intellij.profiler.ultimate.getAllJavaProcesses
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.snapshots.SnapshotFolder
import com.intellij.ui.ColorUtil
import com.intellij.ui.ComponentUtil
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.JBColor
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.PopupHandler
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.JBTreeTable
import com.intellij.ui.components.panels.HorizontalLayout
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.ui.hover.HoverListener
import com.intellij.ui.render.RenderingUtil
import com.intellij.ui.tree.BaseTreeModel
import com.intellij.ui.treeStructure.Tree
import com.intellij.ui.treeStructure.treetable.TreeTableModel
import com.intellij.util.Alarm
import com.intellij.util.text.DateFormatUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import com.intellij.util.ui.tree.TreeUtil

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files
import java.util.function.Supplier
import java.util.stream.Collectors

import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.JViewport
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener
import javax.swing.plaf.FontUIResource
import javax.swing.plaf.LabelUI
import javax.swing.plaf.TreeUI
import javax.swing.plaf.basic.BasicTableHeaderUI
import javax.swing.plaf.basic.BasicTreeUI
import javax.swing.table.JTableHeader
import javax.swing.table.TableCellRenderer
import javax.swing.tree.TreePath

import org.jetbrains.annotations.Nls

/**
 * Owns the alarm as its Disposable parent, so disposing the panel also ends the polling chain.
 */
class WelcomeScreenPanel(val project: Project) : BorderLayoutPanel(), Disposable {

  /**
   * Both trees get a callback that rebuilds the snapshot list, so their actions can refresh the
   * right pane after changing history.
   */
  private val processTree = MyProcessesTree { runSnapshotListUpdate() }
  private val snapshotList = MySnapshotTree(project) { runSnapshotListUpdate() }
  val mouseMotionListener = MyComponentHoverListener()
  /**
   * Requests run on a pooled thread, so process enumeration and CPU sampling never block the event
   * thread.
   */
  private val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this)

  /**
   * Set to null after the first failure; from then on each poll skips CPU sampling and gets an
   * empty map through the elvis fallback.
   */
  private var cpuLoadHelper : CpuLoadHelper? = CpuLoadHelper()

  /**
   * Components must exist before the hover listener is attached to the two trees. The popup
   * listener pauses hover tracking while the snapshot context menu is open.
   */
  init {
    initComponents()
    mouseMotionListener.addTo(processTree, this)
    mouseMotionListener.addTo(snapshotList, this)
    snapshotList.menu.component.addPopupMenuListener(mouseMotionListener)
  }

  /**
   * History may change while the panel is hidden, so the snapshot list is rebuilt each time the
   * panel is attached, and polling restarts.
   */
  override fun addNotify() {
    super.addNotify()

    runSnapshotListUpdate()
    scheduleProcessListUpdate()
  }

  /**
   * Polling stops before detaching because runProcessListUpdate asserts that the panel is showing.
   */
  override fun removeNotify() {
    cancelProcessListUpdate()
    super.removeNotify()
  }

  /**
   * The runnable first runs immediately (delay 0). Each run re-adds itself with UPDATE_TIME before
   * doing its work, so an exception in the update cannot end the chain, and the next run is timed
   * from the start of this one. The assertion expects one active request when re-adding, so a
   * single chain per panel is assumed.
   */
  fun scheduleProcessListUpdate() {
    alarm.addRequest(object : Runnable {
      override fun run() {
        assert(alarm.activeRequestCount == 1) { "Try add request into non empty queue" }
        alarm.addRequest(this, UPDATE_TIME)
        runProcessListUpdate()
      }
    }, 0)
  }

  /**
   * Cancelling the pending request ends the chain, because only a running request re-adds itself.
   */
  fun cancelProcessListUpdate() {
    alarm.cancelAllRequests()
  }


  /**
   * Runs on the alarm's pooled thread. It enumerates and samples processes there and applies the
   * results to the model only inside invokeLater.
   */
  private fun runProcessListUpdate() {
    assert(isShowing) { "Panel must be visible to update. Parent = ${parent}" }

    // The IDE's own pid and the pids of all its descendants go to the row factory. Rows built from
    // them feed the highlighting in getBackgroundColor.
    val current = ProcessHandle.current()
    val currentProcessId = current.pid().toInt()
    val children : Set<Int> = current.descendants().map { ProcessHandlePid(it) }.collect(Collectors.toSet())

    // Processes are deduplicated by the TargetProcessPid key before sorting, so the model's
    // pid-keyed diff sees each pid at most once.
    var attaches: List<MyProcess> = getAllJavaProcesses(null).asSequence()
      .distinctBy(TargetProcessPid)
      .sortedWith(ProcessNameComparator())
      .map(ProcessRowFactory(children, currentProcessId)).toList()

    // CPU is sampled for every enumerated process, including ones the development-tool filter
    // drops below. On any throwable the helper is discarded, the CPU column is removed on the
    // event thread, and null is later turned into an empty map, so the load cells render empty.
    val cpuLoad: Map<Int, Double>? = try {
      cpuLoadHelper?.run(attaches.mapTo(HashSet<Int>()){it.pid}, 500)  ?: mapOf()
    }
    catch (e: Throwable) {
      Logger.getInstance(WelcomeScreenPanel::class.java).error(e)
      cpuLoadHelper = null
      ApplicationManager.getApplication().invokeLater {
        processTree.removeCpuColumn()
      }
      null
    }
    // The setting is read on every poll, so toggling it takes effect on the next tick.
    if (CommonProfilerUISettings.getInstance().state.processOptions.filterDevelopmentTools) {
      attaches = attaches.filter { !it.isDevelopmentTool }
    }

    // Assigning locals fires structure events only when the pid set changes. When the pids stay
    // the same, the cpus assignment and repaint are what show the new load values. Hiding an empty
    // tree reveals the parent panel's empty text.
    ApplicationManager.getApplication().invokeLater {
      (processTree.model as MyProcessModel).also { model ->
        model.locals = attaches
        model.cpus = cpuLoad ?: mapOf()
        processTree.tree.expandPath(TreePath(model.root))
      }
      processTree.isVisible = !(processTree.model as MyProcessModel).locals.isEmpty()
      processTree.repaint()
    }
  }

  /**
   * Builds a fresh model from history every time, with no diffing. Every sibling of the snapshot
   * scroll pane (header and open button) is hidden when history is empty, so only the tree's hint
   * text remains. The scroll pane must already be in its parent, or the non-null assertion throws.
   */
  private fun runSnapshotListUpdate() {
    val history = ProfileHistoryConfiguration.getInstance(project).history()
    snapshotList.model = MySnapshotModel(history)

    val centerPanel = ComponentUtil.getScrollPane(snapshotList)!!
    val rightPanel = centerPanel.parent
    assert(rightPanel.layout is BorderLayout) { "Assertion failed" }

    // make other components invisible if history is empty
    rightPanel.components.forEach { panel ->
      if (panel !== centerPanel) {
        panel.isVisible = !snapshotList.isEmpty
      }
    }
  }

  /**
   * Processes go in the first half of the splitter and snapshots in the second. The snapshot list
   * is then built once so the right pane's visibility is correct before first display.
   */
  private fun initComponents() {
    val splitter = OnePixelSplitter().also {
      it.firstComponent = createApplicationProcessPanel().also { it.isFocusable = true }
      it.secondComponent = createDumpHistoryPanel().also { it.isFocusable = true }
    }

    addToCenter(splitter)
    border = JBUI.Borders.empty()

    runSnapshotListUpdate()
  }

  /**
   * The empty text shows whenever processTree is hidden. It starts hidden and stays so until a
   * poll finds at least one process. Its link opens the settings action group as a popup at the
   * click point.
   */
  private fun createApplicationProcessPanel(): JComponent {
    return JBPanelWithEmptyText(BorderLayout()).also { panel ->
      panel.emptyText.appendText(profilerMessage("ui.profiler.welcome.screen.processes.notfound"))
      panel.emptyText.appendSecondaryText(profilerMessage("ui.profiler.welcome.screen.processes.configure"), SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES) { event ->
        event.source?.let {
          if (it is MouseEvent) {
            ActionManager.getInstance().createActionPopupMenu("ProfilerHomeTabSettings", processTree.settings).component.show((it.source as Component), it.x, it.y)
          }
        }

      }

      panel.isOpaque = true
      // A lazy colour is resolved on each use, so it follows theme switches.
      panel.background = JBColor.lazy {
        UIUtil.getEditorPaneBackground() ?: UIUtil.getPanelBackground()
      }

      panel.add(processTree, BorderLayout.CENTER)
      processTree.isVisible = false
    }
  }

  private fun createDumpHistoryPanel(): JComponent {
    // The background is taken from the process table so both halves of the splitter paint the same
    // colour.
    val panel = object : BorderLayoutPanel() {
      override fun getBackground(): Color {
        return processTree.table.background
      }
    }

    panel.addToTop(NonOpaquePanel(MyHeader(profilerMessage("ui.profiler.welcome.screen.snapshots"))).also {
      it.border = JBUI.Borders.emptyLeft(WelcomeScreenPanel.LEFT_INDENT)
    })

    panel.addToCenter(ScrollPaneFactory.createScrollPane(snapshotList).also {
      it.border = JBUI.Borders.empty()
    })

    // Files dropped anywhere on this pane are imported through the same SnapshotDropTarget the
    // snapshot tree uses.
    panel.dropTarget = DropTarget(this, DnDConstants.ACTION_COPY, SnapshotDropTarget(project))

    // The button logs the interaction before opening the file chooser. A chosen file is imported
    // with the OPEN_FILE origin.
    panel.addToBottom(NonOpaquePanel(HorizontalLayout(INDENT / 2), JButton(profilerMessage("ui.profiler.welcome.screen.snapshots.open")).also {
      it.toolTipText = profilerMessage("ui.profiler.welcome.screen.snapshots.hint3")
      it.isOpaque = false

      it.addActionListener {
        ProfilerUsageTriggerCollector.logWelcomePanelInteraction(project, OPEN_SNAPSHOT_BUTTON)
        browseAndOpenSnapshot(project)
      }
    }).also {
      it.border = JBUI.Borders.empty(INDENT, INDENT / 2, INDENT / 2, INDENT)
    })

    return panel
  }

  /**
   * Accepts a drag only when it offers a file list. dragOver and dropActionChanged repeat the
   * check, so acceptance is re-evaluated as the drag moves or its action changes.
   */
  private class SnapshotDropTarget(val project: Project) : DropTargetAdapter() {
    override fun dragEnter(e: DropTargetDragEvent) {
      if (FileCopyPasteUtil.isFileListFlavorAvailable(e.currentDataFlavors)) {
        e.acceptDrag(DnDConstants.ACTION_COPY)
      } else {
        e.rejectDrag()
      }
    }

    override fun dragOver(dtde: DropTargetDragEvent) {
      dragEnter(dtde)
    }

    override fun dropActionChanged(dtde: DropTargetDragEvent) {
      dragEnter(dtde)
    }

    /**
     * The drop is accepted before the transferable is read, as AWT requires. Each file is imported
     * separately, and a null or empty list reports the drop as failed.
     */
    override fun drop(e: DropTargetDropEvent) {
      e.acceptDrop(DnDConstants.ACTION_COPY)
      val files = FileCopyPasteUtil.getFiles(e.transferable)
      if (!files.isNullOrEmpty()) {
        for (file in files) {
          importProfilerDump(project,file.toFile())
        }
        e.dropComplete(true)
      }
      else {
        e.dropComplete(false)
      }
    }

  }

  /**
   * Cancels pending requests directly as well. The alarm is also disposed through its parent.
   */
  override fun dispose() {
    alarm.cancelAllRequests()
  }

  /**
   * Selection follows the mouse, and both trees paint selection with the hover colour, so the
   * selection works as a hover highlight. Context actions read the selected item, so tracking is
   * disabled while the snapshot popup is visible. Otherwise moving onto the menu would change the
   * target row.
   */
  inner class MyComponentHoverListener : HoverListener(), PopupMenuListener {
    private var isEnabled = true

    override fun mouseEntered(component: Component, x: Int, y: Int) {
      mouseMoved(component, x, y)
    }

    /**
     * While disabled, only tooltips are cleared and the selection is left as it was for the open
     * popup.
     */
    override fun mouseMoved(component: Component, x: Int, y: Int) {
      if (!isEnabled) {
        if (component === snapshotList) (component as MySnapshotTree).toolTipText = null
        if (component === processTree) {
          processTree.tree.toolTipText = null
          processTree.table.toolTipText = null
        }
        return
      }
      if (component === snapshotList) {
        val path = TreeUtil.getPathForLocation(snapshotList, x, y)
        if (path != null) {
          snapshotList.selectionPath = path
          (component as MySnapshotTree).toolTipText = snapshotList.getTooltipText(path)
          updateCursor(component, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
        }
        else {
          mouseExited(component)
        }
      }

      if (component === processTree) {
        // Events for processTree arrive in the tree-table's coordinates. They are converted to the
        // inner tree's coordinates so row lookup matches.
        val cell = SwingUtilities.convertPoint(processTree, x, y, processTree.tree)
        val path = TreeUtil.getPathForLocation(processTree.tree, cell.x, cell.y)
        if (path != null) {
          processTree.tree.selectionPath = path
          processTree.tree.toolTipText = processTree.getToolTipText(path)
          processTree.table.toolTipText = processTree.getToolTipText(path)
          updateCursor(component, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
        }
        else {
          mouseExited(component)
        }
      }
    }

    /**
     * Does nothing while disabled, so leaving the tree to reach the popup keeps the selected row.
     */
    override fun mouseExited(component: Component) {
      if (!isEnabled) return
      if (component === snapshotList) {
        snapshotList.clearSelection()
        (component as MySnapshotTree).toolTipText = null
        updateCursor(component, Cursor.getDefaultCursor())
      }
      if (component === processTree) {
        processTree.tree.clearSelection()
        processTree.tree.toolTipText = null
        processTree.table.toolTipText = null
        updateCursor(component, Cursor.getDefaultCursor())
      }
    }

    /**
     * The cursor is changed only when it differs. A Tree that has no rows keeps its current
     * cursor.
     */
    private fun updateCursor(component: Component, cursor: Cursor) {
      if (component.cursor != cursor) {
        // do not set cursor for empty tree
        if (component !is Tree || !component.isEmpty) {
          component.cursor = cursor
        }
      }
    }


    override fun popupMenuWillBecomeVisible(e: PopupMenuEvent?) {
      isEnabled = false
    }

    override fun popupMenuWillBecomeInvisible(e: PopupMenuEvent?) {
      isEnabled = true
    }

    override fun popupMenuCanceled(e: PopupMenuEvent?) {
      isEnabled = true
    }
  }

  /**
   * The bold font, border and fixed height are reapplied in setUI because a look-and-feel change
   * installs a new UI and resets them. FontUIResource lets the next look-and-feel update replace
   * the font.
   */
  private open class MyHeader(@Nls text: String) : JBLabel(text) {
    override fun setUI(ui: LabelUI?) {
      super.setUI(ui)

      if (font != null) {
        font = FontUIResource(font.deriveFont(Font.BOLD))
      }

      border = JBUI.Borders.empty(0, INDENT)
      updateHeaderPreferredSizeHeight(this)
    }
  }

  /**
   * The tree column shows process names, and the table columns start at PROCESS_ID. For that
   * reason table column indexes are enum ordinals minus one.
   */
  inner class MyProcessesTree(val onUpdate: () -> Unit) : JBTreeTable(MyProcessModel()), DataProvider {
    val settings = createProcessColumnAction()
    val actions = DefaultActionGroup()

    init {
      table.let { table ->
        table.emptyText.text = ""
        (table.columnModel.getColumn(MyColumns.PROCESS_LOAD.ordinal - 1)).cellRenderer = PercentageRender()
        tree.emptyText.clear()
        tree.expandableItemsHandler.isEnabled = false
      }
      applyDefaultBackground(this)
      tree.cellRenderer = ProcessCellRenderer(tree)
      tree.rowHeight = ROW_HEIGHT

      // Selection is drawn with the hover colour, which pairs with the hover listener that selects
      // the row under the mouse.
      UIUtil.putClientProperty(table, RenderingUtil.CUSTOM_SELECTION_BACKGROUND, Supplier { getHoverColor() })

      // Replaces OnClick's default LeftSingleClickFilter with SingleClickFilter for the process
      // context menu.
      OnClick<MyProcess>(this, ShowProcessContextMenu(this, this@WelcomeScreenPanel)).also {
        it.eventFilter = SingleClickFilter
      }

      // Wraps every table cell renderer with a left indent and the tree's foreground. The
      // background comes from the row's process, so highlighted IDE processes stay tinted across
      // all columns.
      DefaultTreeTableCellRenderer.install(this) { delegate ->
        TableCellRenderer { table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int ->
          delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column).also {
            if (it is JComponent) {
              it.border = JBUI.Borders.emptyLeft(INDENT)
              it.background = getBackgroundColor(table!!.getProcessForRow(row), isSelected)
              it.foreground = UIUtil.getTreeForeground()
            }
          }
        }
      }

      customizeTableHeader(table.tableHeader)
      updateDisplayNameTableHeader()

      // A look-and-feel change replaces the tree UI, so borders and root handles are reapplied for
      // each new BasicTreeUI.
      tree.addPropertyChangeListener { event ->
        when (event.propertyName) {
          "UI" -> if (event.newValue is BasicTreeUI) {
            updateBorders(event.newValue as BasicTreeUI)
          }
          else -> return@addPropertyChangeListener
        }
      }
      updateBorders(tree.ui)

      initActions()
    }

    /**
     * Row height and the custom name header are restored after each UI update, because the update
     * resets them.
     */
    override fun updateUI() {
      super.updateUI()

      tree.rowHeight = ROW_HEIGHT
      updateDisplayNameTableHeader()
    }

    /**
     * A row counts as selected when the table's selected row equals it. That keeps the tree
     * column's background in step with the table cells.
     */
    fun getPathBackground(path: TreePath, row: Int): Color {
      return getBackgroundColor(path.lastPathComponent as? MyProcess, table.selectedRow == row)
    }

    /**
     * Exposes the selected process to actions through SELECTED_ITEM. getJavaProcess reads it back
     * from the action event.
     */
    override fun getData(dataId: String): Any? = when {
      PlatformDataKeys.SELECTED_ITEM.`is`(dataId) -> {
        (tree.selectionPath?.lastPathComponent) as? MyProcess
      }
      else -> null
    }

    /**
     * Removes only the view column; the model still reports PROCESS_LOAD values.
     */
    fun removeCpuColumn() {
      table.columnModel.getColumn(MyColumns.PROCESS_LOAD.ordinal - 1)?.also {
        table.removeColumn(it)
        setColumnProportion(0.05f)
      }
    }

    fun getJavaProcess(e: AnActionEvent) = (e.getData(PlatformDataKeys.SELECTED_ITEM) as? MyProcess)?.process

    private fun initActions() {
      actions.add(AttachGroup(SelectedJavaProcess(this)))
      actions.addSeparator()
      actions.add(CaptureSelectedProcessMemory(this, this@WelcomeScreenPanel))
      actions.add(DumpSelectedProcessThreads(this, this@WelcomeScreenPanel))
      actions.addSeparator()
      actions.add(ShowCpuAndMemory())
    }

    /**
     * Returns null for the root or a row without a process. The command line and JVM arguments are
     * each shortened with StringUtil.shortenTextWithEllipsis at a limit of 106 characters, keeping
     * the last 51. A 200-character command line is cut in the middle to fit. The JVM line is added
     * only when arguments exist.
     */
    @Nls
    fun getToolTipText(path: TreePath?): String? {
      val process = path?.lastPathComponent as? MyProcess ?: return null
      val javaProcess = process.process ?: return null
      return HtmlBuilder()
        .append(div("white-space: nowrap").children(
          span("font-weight: bold").addText("Command line: "),
          span().addText(StringUtil.shortenTextWithEllipsis(javaProcess.getExecuteCommand(), 106, 51))))
        .also {
          val jvmArgs = javaProcess.jvmArgs
          if (!jvmArgs.isNullOrEmpty()) {
            it.append(div("white-space: nowrap").children(
              span("font-weight: bold").addText("JVM arguments: "),
              span().addText(StringUtil.shortenTextWithEllipsis(javaProcess.jvmArgs, 106, 51))))
          }
        }
        .wrapWithHtmlBody().toString()
    }

    private fun updateBorders(ui: TreeUI) {
      if (ui is BasicTreeUI) {
        (tree).border = JBUI.Borders.emptyLeft(WelcomeScreenPanel.INDENT)
        (tree).showsRootHandles = false
      }
    }

    /**
     * Forces BasicTableHeaderUI with the custom renderer. When a theme switch installs
     * DarculaTableHeaderUI again, the listener swaps the basic UI back in and restores the height.
     */
    private fun customizeTableHeader(header: JTableHeader?) {
      if (header != null) {
        header.defaultRenderer = ProcessTableHeaderRenderer()
        updateHeaderPreferredSizeHeight(header)

        header.ui = BasicTableHeaderUI()
        header.addPropertyChangeListener { event ->
          when (event.propertyName) {
            "UI" -> if (event.newValue is DarculaTableHeaderUI) {
              header.ui = BasicTableHeaderUI()
              updateHeaderPreferredSizeHeight(header)
            }
            else -> return@addPropertyChangeListener
          }
        }
      }
    }

    /**
     * Replaces the tree column's header in the scroll pane with a bold title and the settings
     * toolbar.
     */
    private fun updateDisplayNameTableHeader() {
      val header = ComponentUtil.getScrollPane(tree)?.columnHeader
      replaceTableHeader(header, tree, MyColumns.DISPLAY_NAME.getColumnName(), settings)
    }

    /**
     * Returns null when there is no viewport or it has no view yet. Otherwise the old header view
     * is removed and the wrapper becomes the only child.
     */
    private fun replaceTableHeader(viewport: JViewport?, target: JComponent, @Nls column: String?, vararg actions: AnAction): Component? {
      if (viewport != null) {
        if (viewport.view != null) {
          val matcher = BoldColumnTitle(column)
          val wrapper = FixedHeightHeaderPanel().also { wrap ->
            wrap.layout = HorizontalLayout(INDENT / 2)
            wrap.border = JBUI.Borders.emptyLeft(WelcomeScreenPanel.INDENT)
            wrap.add(matcher)
            if (actions.isNotEmpty()) {
              val group = DefaultActionGroup()
              actions.forEach { group.add(it) }
              // The toolbar targets the tree, so its actions get their data context from there.
              ActionManager.getInstance().createActionToolbar("ProcessView", group, true).also {
                it.setTargetComponent(target)
                it.component.also {
                  it.isOpaque = false
                  wrap.add(it)
                }
              }
            }
          }

          updateHeaderPreferredSizeHeight(viewport)
          viewport.isOpaque = false
          viewport.removeAll()

          return viewport.add(wrapper)
        }
      }
      return null
    }

    /**
     * A popup group with the "more" icon and its dropdown arrow hidden. It holds the two display
     * toggles, the configuration editor and the snapshot folder chooser.
     */
    private fun createProcessColumnAction(): DefaultActionGroup {
      return DefaultActionGroup().also { group ->
        group.isPopup = true
        group.templatePresentation.icon = AllIcons.Actions.More
        group.templatePresentation.putClientProperty(ActionButton.HIDE_DROPDOWN_ICON, true)

        ShowDevelopmentToolsAction(this@WelcomeScreenPanel, profilerMessage("ui.profiler.welcome.screen.actions.show.filterDevelopmentTools")).let(group::add)
        HighlightIdeProcessesAction(this@WelcomeScreenPanel, profilerMessage("ui.profiler.welcome.screen.actions.show.highlightIdeProcesses")).let(group::add)
        group.addSeparator()
        EditProfilerConfigurations(this@WelcomeScreenPanel).let {
          DumbAwareAction.create(profilerMessage("ui.profiler.welcome.screen.processes.edit")) { e -> it(e) }.also { action ->
            action.templatePresentation.icon = AllIcons.General.Settings
          }.let(group::add)
        }
        SnapshotFolder.createChooseFolderAction(SnapshotFolderChangeLogger).let(group::add)
      }
    }

    /**
     * Shows the full command line for a "java" executable. For other executables it shows the
     * executable's canonical path when there are no arguments, or "name args" otherwise.
     */
    @NlsSafe
    private fun JavaTargetProcess.getExecuteCommand(): String =
      if (this.processInfo.executableName == "java") {
        this.commandLine
      }
      else {
        with(this.processInfo) {
          if (this.args.isBlank() && executableCannonicalPath.isPresent) {
            this.executableCannonicalPath.get()
          }
          else {
            "$executableName $args"
          }
        }
      }

    /**
     * Subclasses supply the behaviour as a block that receives the action and the event, and
     * getProcess resolves the selected process.
     */
    abstract inner class ProcessAction(@Nls title: String, val block: (ProcessAction, AnActionEvent) -> Unit) : DumbAwareAction(title) {
      fun getProcess(e: AnActionEvent) = getJavaProcess(e)

      override fun actionPerformed(e: AnActionEvent) {
        block(this, e)
      }
    }

    inner class ShowCpuAndMemory : ProcessAction(profilerMessage("ui.profiler.welcome.screen.processes.cpuandmemory"), OpenCpuAndMemoryTab(this@WelcomeScreenPanel))
  }

  /**
   * A one-level tree: a fixed root whose children are the process rows. Columns are served by
   * MyColumns by ordinal.
   */
  class MyProcessModel() : BaseTreeModel<Any>(), TreeTableModel {
    var cpus = mapOf<Int, Double>()
    var locals = emptyList<MyProcess>()
      set(value) {
        // Diffs by pid. With old pids [1,2,3] and new [2,3,4], common is {2,3}. Pid 1 is removed
        // at old index 0, and pid 4 is inserted at new index 2. When the pid sets match, the
        // setter returns early and the stored list stays as it was, with no events.
        val current = field // oldValue
        val currentKeys: Map<Int, MyProcess> = current.associateBy { it.pid }
        val targetKeys: Map<Int, MyProcess> = value.associateBy { it.pid }
        val common: Set<Int> = currentKeys.keys.intersect(targetKeys.keys)
        val removeIds = currentKeys.keys.subtract(common)
        val appendIds = targetKeys.keys.subtract(common)
        if(removeIds.isEmpty() && appendIds.isEmpty()) return;

        val removeProcesses = current.filter { removeIds.contains(it.pid)}.toTypedArray()
        val removeIndexes = IntArray(removeProcesses.size) { current.indexOf(removeProcesses[it]) }
        val appendProcesses = value.filter { appendIds.contains(it.pid) }.toTypedArray()
        val appendIndexes = IntArray(appendProcesses.size) { value.indexOf(appendProcesses[it]) }

        // The field is swapped before the events fire, so listeners that query children see the
        // new list. Removal indexes refer to the old list and insertion indexes to the new one.
        field = value
        val oldValuePath = TreePath(root)
        treeNodesRemoved(oldValuePath, removeIndexes, removeProcesses)
        treeNodesInserted(oldValuePath, appendIndexes, appendProcesses)
      }
    private val localProcessRoot = LocalProcessesRoot()

    override fun getRoot(): Any = localProcessRoot

    override fun getChildren(parent: Any?): List<Any> {
      return when (parent) {
        localProcessRoot -> locals
        else -> listOf()
      }
    }

    /**
     * Column 0 is DISPLAY_NAME, whose TreeTableModel class marks it as the tree column.
     */
    override fun getColumnClass(column: Int): Class<*> = MyColumns.values()[column].getColumnClass()

    override fun getColumnName(column: Int): String = MyColumns.values()[column].getColumnName()

    override fun isCellEditable(node: Any?, column: Int) = false

    /**
     * All cells are read-only, as isCellEditable returns false, so no edit should reach this.
     */
    override fun setValueAt(aValue: Any?, node: Any?, column: Int) = throw IllegalStateException("Not implemented")

    override fun getColumnCount(): Int = MyColumns.values().size

    override fun getValueAt(node: Any?, column: Int): Any? {
      return MyColumns.values()[column].getValue(node, this)
    }

    override fun setTree(tree: JTree?) {
      // do nothing
    }
  }

  /**
   * Each constant defines its column's class, localized title, value and alignment. The model and
   * header code look columns up by ordinal.
   */
  enum class MyColumns {
    DISPLAY_NAME {
      override fun getColumnClass(): Class<*> {
        return TreeTableModel::class.java
      }

      override fun getColumnName(): String {
        return profilerMessage("ui.profiler.welcome.screen.processes.application")
      }

      // Returns null because the tree renderer draws this column.
      override fun getValue(node: Any?, model: MyProcessModel): Any? {
        return null
      }
    },
    PROCESS_ID {
      override fun getColumnClass(): Class<*> {
        return Int::class.javaPrimitiveType!!
      }

      override fun getColumnName(): String {
        return profilerMessage("ui.profiler.welcome.screen.processes.pid")
      }

      override fun getValue(node: Any?, model: MyProcessModel): Any? {
        return when (node) {
          is MyProcess -> node.process.processInfo.pid
          else -> null
        }
      }
    },
    PROCESS_LOAD {
      override fun getColumnClass(): Class<*> {
        return Int::class.javaPrimitiveType!!
      }

      override fun getColumnName(): String {
        return profilerMessage("ui.profiler.welcome.screen.processes.cpu")
      }

      // Returns null for non-process nodes and for pids without a sample. A value of 0.237 becomes
      // (0.237 * 100).toInt() = 23.
      override fun getValue(node: Any?, model : MyProcessModel): Any? {
        if (node !is MyProcess) return null
        val d = model.cpus[node.pid] ?: return null
        return (d * 100).toInt()
      }

      override fun getHorizontalAlignment(): Int {
        return SwingConstants.RIGHT
      }
    };

    open fun getColumnClass(): Class<*> {
      return String::class.java
    }

    @NlsContexts.ColumnName
    open fun getColumnName(): String {
      return ""
    }

    abstract fun getValue(node: Any?, model: MyProcessModel): Any?

    open fun getHorizontalAlignment(): Int {
      return SwingConstants.LEFT
    }

    companion object {
      /**
       * Compares against localized titles, so the name passed in must be in the current UI
       * language.
       */
      fun findColumnByName(name: String?): MyColumns? {
        return values().firstOrNull { it.getColumnName() == name }
      }
    }
  }

  /**
   * The model's root is hidden, so the visible rows are exactly the history entries.
   */
  class MySnapshotTree(val project: Project, val onUpdate: () -> Unit) : Tree(MySnapshotModel()), DataProvider {
    val menu = MyMenu()

    init {
      isRootVisible = false
      rowHeight = ROW_HEIGHT
      cellRenderer = SnapshotCellRenderer(this)

      // A click opens the snapshot only when its file still exists. Clicks on entries whose files
      // are gone do nothing.
      OnClick<ProfilerDumpDescriptor>(this) { desc, _ ->
        if (desc.file.exists()) {
          ProfilerUsageTriggerCollector.logWelcomePanelInteraction(project, OPEN_RECENT_CLICK)
          ImportProfilerResultAction.importProfilerDump(project, desc, eventData = SnapshotImportEventData(SnapshotImportOrigin.RECENT, WelcomePanelSnapshotSource))
        }
      }
      addMouseListener(menu)

      emptyText.appendLine(profilerMessage("ui.profiler.welcome.screen.snapshots.hint"))
      emptyText.appendLine(profilerMessage("ui.profiler.welcome.screen.snapshots.hint2"))
      // The last hint line is a link that logs the interaction and opens the file chooser.
      emptyText.appendLine(profilerMessage("ui.profiler.welcome.screen.snapshots.hint3"), SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES) {
        ProfilerUsageTriggerCollector.logWelcomePanelInteraction(project, OPEN_SNAPSHOT_HINT)
        browseAndOpenSnapshot(project)
      }

      UIUtil.putClientProperty(this, RenderingUtil.CUSTOM_SELECTION_BACKGROUND, Supplier { getHoverColor() })
      dropTarget = DropTarget(this, DnDConstants.ACTION_COPY, SnapshotDropTarget(project))
    }

    /**
     * When the renderer reports a highlighted sub-component, its tooltip is used, but only on that
     * component's row; other rows get null. Otherwise it shows the snapshot's folder, and, if the
     * file exists, its modification time and size.
     */
    @Nls
    fun getTooltipText(path: TreePath?): String? {
      if (path == null)
        return null
      val render = cellRenderer as MouseAwareTreeCellRendererPanel
      if (render.highlightedComponent != null) {
        if(render.highlightedRow != getRowForPath(path))
        return null
        return render.highlightedComponent?.toolTipText
      }

      val descriptor = path.lastPathComponent as? ProfilerDumpDescriptor
      if (descriptor != null) {
        val builder = HtmlBuilder()
        builder.append(div().addText(descriptor.file.parent.toString()))
        if (descriptor.file.exists()) {
          builder.append(div().addText(DateFormatUtil.formatPrettyDateTime(descriptor.file.lastModified())))
          builder.append(div().addText(profilerMessage("ui.profiler.welcome.screen.tooltips.size", StringUtil.formatFileSize(Files.size(descriptor.file.toPath())))))
        }
        return builder.toString()
      }
      return null

    }

    /**
     * Reapplies indent, hidden root handles and row height after each UI change.
     */
    override fun updateUI() {
      super.updateUI()

      if (ui is BasicTreeUI) {
        border = JBUI.Borders.emptyLeft(INDENT)
        showsRootHandles = false
      }

      rowHeight = ROW_HEIGHT
    }

    /**
     * Returns whatever node is selected. Snapshot actions narrow it to ProfilerDumpDescriptor
     * themselves.
     */
    override fun getData(dataId: String): Any? = when {
      PlatformCoreDataKeys.SELECTED_ITEM.`is`(dataId) -> {
        selectionPath?.lastPathComponent
      }
      else -> null
    }

    inner class OpenSnapshotAction : SnapshotAction(profilerMessage("ui.profiler.welcome.screen.snapshots.menu.open.action"), OpenSnapshotFromHistory(this@MySnapshotTree))
    /**
     * Always enabled, unlike other snapshot actions, so entries can be removed from history
     * without a file check.
     */
    inner class RemoveFromHistoryAction : SnapshotAction(profilerMessage("ui.profiler.welcome.screen.snapshots.menu.hide.action"), RemoveSnapshotFromHistory(this@MySnapshotTree)) {
      override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = true
      }
    }
    inner class RevealSnapshotAction : SnapshotAction(RevealFileAction.getActionName(), RevealSnapshotFile(this@MySnapshotTree))


    /**
     * Actions read the selected descriptor from the event. They are enabled only when it has a
     * file, and their update runs on a background thread.
     */
    abstract inner class SnapshotAction(@Nls title: String, val block: (SnapshotAction, ProfilerDumpDescriptor?) -> Unit)
      : DumbAwareAction(title) {
        override fun actionPerformed(e: AnActionEvent) {
          block(this, getDescriptor(e))
        }

        override fun update(e: AnActionEvent) {
          val descriptor = getDescriptor(e)
          e.presentation.also {
            it.isEnabled = (descriptor?.file != null)
          }
        }

        override fun getActionUpdateThread(): ActionUpdateThread {
          return ActionUpdateThread.BGT
        }

        fun getDescriptor(e: AnActionEvent): ProfilerDumpDescriptor? {
          return e.getData(PlatformCoreDataKeys.SELECTED_ITEM) as? ProfilerDumpDescriptor
        }
    }

    inner class MyMenu : PopupHandler() {
      private val contextActions = DefaultActionGroup()
      /**
       * Built once. WelcomeScreenPanel registers a listener on this component to pause hover
       * tracking while the menu shows.
       */
      val component = ActionManager.getInstance().createActionPopupMenu("ProfilerHomeTabSnapshotPopup", contextActions).component

      init {
        contextActions.add(OpenSnapshotAction())
        contextActions.add(RevealSnapshotAction())
        contextActions.addSeparator()
        contextActions.add(RemoveFromHistoryAction())
      }

      /**
       * Shows the tree's single menu at the click location.
       */
      override fun invokePopup(comp: Component?, x: Int, y: Int) {
        menu.component.show(comp, x, y)
      }
    }
  }

  /**
   * The model object itself serves as root, and its children are the history list passed in.
   */
  private class MySnapshotModel(val history: List<ProfilerDumpDescriptor> = listOf()) : BaseTreeModel<Any>() {
    override fun getRoot(): MySnapshotModel {
      return this
    }

    override fun getChildren(parent: Any?): List<Any> = when {
      parent === root -> history
      else -> listOf()
    }
  }

  companion object {
    /**
     * Getters recompute scaled values on each access, so they follow changes to the UI scale.
     */
    val INDENT: Int
      get() {
        return JBUI.scale(10)
      }

    private const val UPDATE_TIME = 1000

    private val ROW_HEIGHT: Int
      get() {
        return JBUI.scale(24)
      }

    internal val HEADER_HEIGHT: Int
      get() {
        return JBUI.scale(30)
      }

    val LEFT_INDENT: Int
      get() {
        return JBUI.scale(8)
      }

    /**
     * Does nothing when the chooser returns no file.
     */
    private fun browseAndOpenSnapshot(project: Project) {
      val file = ImportProfilerResultAction.chooseProfilerSnapshot(project)
      if (file != null) {
        importProfilerDump(project, File(file.path))
      }
    }

    /**
     * Drag-and-drop and the file chooser both use the OPEN_FILE origin with the welcome panel
     * source.
     */
    private fun importProfilerDump(project: Project, file: File) {
      ImportProfilerResultAction.importProfilerDump(project, file, eventData = SnapshotImportEventData(SnapshotImportOrigin.OPEN_FILE, WelcomePanelSnapshotSource))
    }

    /**
     * The preferred size is cleared first so the next read returns the layout's width instead of a
     * previously fixed size. Only the height is then pinned to HEADER_HEIGHT.
     */
    private fun updateHeaderPreferredSizeHeight(component: JComponent) {
      component.preferredSize = null
      component.preferredSize = Dimension(component.preferredSize.width, HEADER_HEIGHT)
    }
  }

  object WelcomePanelSnapshotSource : SnapshotImportSource("welcome_panel")

  /**
   * Runs the action on mouse press with the selected node, which the hover listener keeps under
   * the pointer. eventFilter decides which presses count.
   */
  open class OnClick<T>(val component: Component, val action: (T, MouseEvent) -> Unit) : MouseAdapter() {
    private val tree: JTree = findTreeAndInitListeners()
    var eventFilter: (MouseEvent) -> Boolean = LeftSingleClickFilter

    /**
     * For a tree-table both the tree and the table are listened to, so a press in any column
     * counts. Node lookup always goes through the tree.
     */
    private fun findTreeAndInitListeners(): JTree = when (this.component) {
      is JTree -> {
        this.component.addMouseListener(this)
        this.component
      }
      is JBTreeTable -> {
        this.component.tree.addMouseListener(this)
        this.component.table.addMouseListener(this)
        this.component.tree!!
      }
      else -> throw IllegalStateException("unsupported component")
    }

    override fun mousePressed(e: MouseEvent) {
      if (!eventFilter(e)) {
        return
      }
      // Uses the current selection rather than the press point and ignores presses with nothing
      // selected.
      val path = tree.selectionPath ?: return
      path.takeIf { checkBounds(e, it) }?.let {
        it.lastPathComponent?.also { leaf ->
          @Suppress("UNCHECKED_CAST")
          action(leaf as T, e)
        }
      }
    }

    /**
     * Checks only the vertical range of the selected row. A press anywhere across the row,
     * including table columns outside the tree's bounds, fires the action.
     */
    private fun checkBounds(e: MouseEvent, path: TreePath): Boolean =
      (tree.getPathBounds(path)?.let {
        it.y <= e.y && e.y <= it.y + it.height
      } ?: false)
  }
}

/**
 * The hover colour at half its alpha; an alpha of 255 becomes 127.
 */
private val highlightColor = JBColor.lazy {
  getHoverColor().let { ColorUtil.toAlpha(it, (it.alpha * 0.5).toInt()) }
}

/**
 * Selection wins over highlighting: a selected row always gets the hover colour. Unselected rows
 * of the IDE process or its children get the half-transparent tint, but only when the setting is
 * on.
 */
internal fun getBackgroundColor(process: MyProcess?, isSelected: Boolean): Color {
  return if (!isSelected && process != null && CommonProfilerUISettings.getInstance().state.processOptions.highlightIdeProcesses
    && (process.isCurrentProcess || process.isStartedFromCurrentProcess)
  ) highlightColor
  else if (isSelected) getHoverColor()
  else BACKGROUND
}

internal fun getHoverColor(): Color {
  return if (ExperimentalUI.isNewUI()) JBUI.CurrentTheme.List.Tag.BACKGROUND
  else JBUI.CurrentTheme.Table.Hover.background(true)
}

/**
 * Maps a table row to the tree path at the same row index of the enclosing JBTreeTable. Returns
 * null outside one or for non-process rows.
 */
internal fun getProcessForRow(table: JTable, row: Int): MyProcess? {
  return ComponentUtil.getParentOfType(JBTreeTable::class.java, table)?.tree?.getPathForRow(row)?.lastPathComponent as? MyProcess
}

/**
 * Exact names that isIdeProcess matches against a process's full name.
 */
private val ideProcessList = setOf(
  "jetbrains-toolbox",
  "jetbrains-toolbox.exe",
  "idea",
  "idea.exe",
  "idea64.exe",
  "org.jetbrains.kotlin.daemon.KotlinCompileDaemon",
  "org.jetbrains.jps.cmdline.Launcher",
  "org.jetbrains.idea.maven.server.RemoteMavenServer36",
  "com.intellij.maven.server.m40.RemoteMavenServer40",
  "org.gradle.launcher.daemon.bootstrap.GradleDaemon",
)

internal fun isIdeProcess(process: JavaTargetProcess) = process.fullName in ideProcessList

/**
 * Both functions would compile to the same JVM signature, a static getProcessForRow(JTable, int).
 * The explicit name keeps them apart.
 */
@JvmName("getProcessForRowExt")
internal fun JTable.getProcessForRow(row: Int): MyProcess? = getProcessForRow(this, row)
