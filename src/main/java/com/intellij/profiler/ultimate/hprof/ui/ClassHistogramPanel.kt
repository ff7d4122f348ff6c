/*
 * Shows a heap snapshot's classes as a sortable table with name, instance count, shallow size and
 * retained size columns, plus a set of lazily built analysis tabs beside it. Opening a class from
 * the table's popup adds an object-view tab, and loadMore fills it on a background task. Each run
 * skips instances already shown and applies its results on the event dispatch thread. When fewer
 * instances are shown than the class has, each run adds a link to load the next portion. Selecting
 * a table row drives the merged-paths tab, and the lazy tabs are registered with topLevelComponent
 * so they are disposed along with it.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.api.AllocationSizeMetric
import com.intellij.profiler.ui.ArbitraryFirstSortOrderTableView
import com.intellij.profiler.ui.JBRunnerClosableTabs
import com.intellij.profiler.ui.LazyPanel
import com.intellij.profiler.ui.callusage.CallUsageTableCellRenderer
import com.intellij.profiler.ui.callusage.Percentage
import com.intellij.profiler.ui.filteringTableViewSpeedSearch
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.hprof.api.MuiElement
import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiSnapshot
import com.intellij.profiler.ultimate.hprof.api.MuiStub
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.profiler.ultimate.hprof.api.MuiTypes
import com.intellij.profiler.ultimate.hprof.api.visitors.CollectMuiVisitor
import com.intellij.profiler.ultimate.hprof.api.visitors.MuiVisitorWithComparator
import com.intellij.profiler.ultimate.hprof.comparators.MuiComparators
import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanel
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.scale.JBUIScale
import com.intellij.ui.tabs.TabInfo
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.containers.Convertor
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.components.BorderLayoutPanel
import it.unimi.dsi.fastutil.longs.LongArrayList
import it.unimi.dsi.fastutil.longs.LongOpenHashSet
import it.unimi.dsi.fastutil.longs.LongSet
import java.awt.KeyboardFocusManager
import java.util.Collections
import java.util.Comparator
import javax.swing.JComponent
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel

internal class ClassHistogramPanel<T : MuiType, I : MuiInstance>(
  val snapshot: MuiSnapshot<T, I>,
  private val project: Project,
  internal val topLevelComponent: MemoryViewTopLevelComponent,
) : BorderLayoutPanel(), MemoryViewComponentTab {
  /**
   * Uses a non-null assertion, so it throws for any type whose name is null.
   */
  internal val hprofClassToStringConvertor = Convertor<MuiType, String> { it.name!! }
  internal val classColumn = ClassNameColumn<T, I>(this, "hprof.classes.column.class".profilerMessage())
  private val instanceColumn = InstanceCountColumn<T, I>(this, "hprof.classes.column.count".profilerMessage())
  internal val shallowSizeColumn = ShallowSizeColumn<T, I>(this, "hprof.classes.column.size".profilerMessage())
  private val retainedSizeColumn = RetainedSizeColumn<T, I>(this, "hprof.classes.column.retained".profilerMessage())

  /**
   * Array order sets the order of the table's columns.
   */
  internal val columns: Array<ColumnInfo<MuiType, *>> =
    arrayOf(classColumn, instanceColumn, shallowSizeColumn, retainedSizeColumn)

  /**
   * Single selection is required because the merged-paths tab and the popup action each work on
   * one selected type.
   */
  val table: ArbitraryFirstSortOrderTableView<MuiType> = ClassHistogramTable(this, SortsDescendingFirst(this)).apply {
    filteringTableViewSpeedSearch(ClassSpeedSearchText(this@ClassHistogramPanel))
    setMaxItemsForSizeCalculation(columnCount)
    selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION

    // By default a Swing table uses Tab to move between cells; adding TAB and shift TAB as focus
    // traversal keys makes them move focus out of the table instead.
    setFocusTraversalKeys(
      KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
      getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS).toMutableSet()
        .also { it.add(KeyStroke.getKeyStroke("TAB")) })
    setFocusTraversalKeys(
      KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
      getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS).toMutableSet()
        .also { it.add(KeyStroke.getKeyStroke("shift TAB")) })

    // Renderers are chosen by cell value class: type cells show the class name, and Percentage
    // cells use the allocation-size renderer with a not-available text.
    setDefaultRenderer(MuiType::class.java, ClassNameCellRenderer())
    setDefaultRenderer(Percentage::class.java, CallUsageTableCellRenderer(AllocationSizeMetric, NotAvailableText))

    addMouseListener(ClassHistogramPopupHandler(
      DefaultActionGroup(OpenObjectViewAction(this@ClassHistogramPanel,
                                                         "hprof.action.open.new.tab".profilerMessage()))))
  }

  /**
   * The tab opens empty and is added first, so the user sees it while loadMore fills it in the
   * background.
   */
  fun openObjectView(type: T) {
    val newTab = ObjectViewPanel(project,
                                 topLevelComponent,
                                 type.shortName ?: "hprof.stub.unknown.class".profilerMessage(),
                                 emptyList<MuiElement>(),
                                 snapshot)
    topLevelComponent.addTab(newTab)
    loadMore(newTab, type)
  }

  /**
   * @param panel capturing panel, must be disposable
   */
  internal fun loadMore(panel: ObjectViewPanel<*, *>, type: T) {
    // Must run on the event dispatch thread because it reads and writes the panel's empty text,
    // which Swing allows only there.
    ThreadingAssertions.assertEventDispatchThread()

    // The original empty text is kept so it can be restored once loading ends, replacing the
    // temporary loading message.
    val emptyText = panel.emptyText.text
    panel.emptyText.text = "hprof.object.view.loading".profilerMessage()

    object : Task.Backgroundable(project, "hprof.status.objects".profilerMessage()) {
      override fun run(indicator: ProgressIndicator) {
        // The wrapper's callback ends the task with ProcessCanceledException once the panel has
        // been disposed (for example, when its tab is closed), and otherwise defers to the outer
        // indicator's cancellation.
        val localIndicator = OnePercentProgressIndicator(indicator) { progress, _ ->
          if (Disposer.isDisposed(panel)) {
            throw ProcessCanceledException()
          }
          progress.checkCanceled()
        }
        localIndicator.isIndeterminate = false
        localIndicator.text = "hprof.status.objects".profilerMessage()
        // Ids already in the panel are passed to the collector, so a repeated call for the same
        // panel skips them and brings only new instances.
        val ids = collectViewObjectIds(panel)
        // all instances of the class type are collected at once, other types are loaded in portions
        val objects = collectObjects(type,
                                     if (type.id == snapshot.getIdOfType(MuiTypes.CLASS)) snapshot.getTypeById(type.id)!!.instanceCount else 100_000,
                                     ids,
                                     localIndicator)
        // Results are applied on the event dispatch thread. The old trailing link is removed
        // first, so at most one link remains. A new link is added only while the panel shows fewer
        // objects than the type's instance count; for example, with 250,000 instances and 100,000
        // shown, the link stays.
        ApplicationManager.getApplication().invokeLater {
          panel.emptyText.text = emptyText
          panel.removeTrailingLink()
          panel.addResults(objects)
          if (panel.count() < type.instanceCount) {
            panel.addTrailingLink("hprof.stub.first.results".profilerMessage().format(panel.count()), LoadMoreObjects(this@ClassHistogramPanel, panel, type))
          }
        }
      }
    }.queue()
  }

  /**
   * The snapshot sends every instance of the type to the visitor. The visitor receives the cap,
   * the known ids, the total count and an optional ordering, and its result is returned.
   */
  private fun collectObjects(type: T,
                             maxResults: Int,
                             knownObjects: LongSet,
                             localIndicator: ProgressIndicator): List<Any> {
    val callback = ObjectCollectingVisitor(maxResults,
                                                            type,
                                                            localIndicator,
                                                            knownObjects,
                                                            type.instanceCount,
                                                            createComparator(type))
    snapshot.forEachInstance(type, callback)
    return callback.result
  }

  /**
   * Only MuiInstance elements carry an object id; any other elements in the panel are ignored.
   */
  private fun collectViewObjectIds(panel: ObjectViewPanel<*, *>): LongSet {
    val ids = LongOpenHashSet(panel.count())
    panel.elements().forEach {
      if (it is MuiInstance) {
        ids.add(it.id)
      }
    }
    return ids
  }

  /**
   * A null comparator means instances are taken in the order the snapshot gives them. Otherwise
   * they are ranked largest first: by retained size, then shallow size, then field or value count.
   */
  private fun createComparator(type: T): Comparator<I>? = if (isSimpleInsertion(type)) {
    null
  }
  else {
    Collections.reverseOrder(
      Comparator.comparingLong<I> { ObjectRetainedSizeSelector(it) }
        .thenComparingLong { ObjectShallowSizeSelector(it) }
        .thenComparingInt { ObjectFieldOrValueCountSelector(it) })
  }

  /**
   * True only for a type that is neither the class type nor an array, and only when no type in the
   * snapshot has a retained size; any non-null retained size turns the running result false.
   */
  private fun isSimpleInsertion(type: T): Boolean {
    if (type.id != snapshot.getIdOfType(MuiTypes.CLASS) && !type.isArray) {
      var result = true
      snapshot.forEachType { value ->
        result = result && value.retainedSize == null
        result
      }
      if (result) {
        return true
      }
    }
    return false
  }

  override fun getTabName(): String = "hprof.tab.classes".profilerMessage()

  /**
   * Builds five tabs: biggest objects, roots summary, merged paths, snapshot summary and package
   * sunburst.
   */
  override fun createRightComponent(): JComponent {
    val classHistogramRightTabs = JBRunnerClosableTabs(project, topLevelComponent)
    val autoload = snapshot.isAutoload

    // Retained sizes are computed before the dominators are ranked. The repaint lets the table
    // show the new retained-size values.
    val biggestObjectsPanel = LazyPanel(
      project,
      "hprof.action.open.dominators.view".profilerMessage(),
      autoLoadEnable = autoload,
    ) { indicator ->
      snapshot.doCalculateRetainedSize(indicator)
      ApplicationManager.getApplication().invokeLater { repaint() }
      indicator.isIndeterminate = false
      indicator.text = "hprof.status.dominators".profilerMessage()
      indicator.fraction = 0.0
      val max = 1000
      // Keeps up to 1000 dominators, sorted by retained size in descending order.
      val visitor = MuiVisitorWithComparator<MuiElement>(max, max, Comparator.comparingLong<MuiElement> { ElementRetainedSizeSelector(it) }.reversed())
      snapshot.getDominators(indicator, visitor)
      val result = visitor.result
      // A result of exactly max elements is treated as possibly truncated, so a stub row with the
      // limit is appended; this cast needs the visitor's result to be a mutable list.
      if (result.size == max) {
        (result as MutableList<MuiElement>).add(MuiStub("hprof.stub.first.results".profilerMessage().format(max)))
      }
      ObjectViewPanel(project, topLevelComponent, "", result, snapshot)
    }
    Disposer.register(topLevelComponent, biggestObjectsPanel)
    classHistogramRightTabs
      .addTab(TabInfo(biggestObjectsPanel)
                .setText("hprof.tab.biggest.objects".profilerMessage()))

    // Unlike the other lazy tabs, this one always autoloads. Roots are grouped by type in
    // descending element order, and the panel lists the types; each type expands to its own root
    // instances through the lookup.
    val rootsPanel = LazyPanel(project,
                               "hprof.action.open.roots.view".profilerMessage(),
                               actionRunAlone = false,
                               autoLoadEnable = true) {
      val roots = mutableListOf<MuiInstance>()
      snapshot.getRootInstances(CollectMuiVisitor(roots))
      val lookup = HashMap<T, MutableList<MuiInstance>>()
      roots.sortedWith(MuiComparators.comparingElements().reversed())
        .forEach {
          // Roots with a negative id are left out of the grouping.
          if (it.id >= 0) {
            @Suppress("UNCHECKED_CAST")
            lookup.computeIfAbsent(it.type as T) { type -> NewInstanceList(type) }.add(it)
          }
        }
      val classes = ContainerUtil.filter(lookup.keys) { NonNullTypeFilter(it) }
      // Types are ordered by the reverse of the comparator built over the grouped roots.
      classes.sortWith(ThenByInstanceSizeComparator(
        RootsRetainedSizeComparator(lookup)).reversed())
      ObjectViewPanel(project, topLevelComponent, "", classes, snapshot, RootInstancesOfClass(lookup))
    }
    Disposer.register(topLevelComponent, rootsPanel)
    classHistogramRightTabs
      .addTab(TabInfo(rootsPanel)
                .setText("hprof.tab.summary.roots".profilerMessage()))

    val mergedPathPanel = LazyPanel<MergedPathPanel>(project,
                                                     "hprof.action.open.merged.paths".profilerMessage(),
                                                     autoLoadEnable = autoload) { indicator ->
      val type = table.selectedObject!!
      val allObjects = LongArrayList(type.instanceCount)
      snapshot.forEachInstance(type) {
        // Checked for each instance, so cancelling stops the id collection on large classes right
        // away.
        if (indicator.isCanceled) {
          throw ProcessCanceledException()
        }
        allObjects.add(it.id)
        true
      }
      MergedPathPanel(snapshot, type, allObjects)
    }.also { Disposer.register(topLevelComponent, it) }
    // Disabled until the first selection event arrives.
    mergedPathPanel.isEnabled = false
    table.selectionModel.addListSelectionListener {
      // Intermediate events during a selection drag are ignored. Each settled change clears the
      // previous paths and reloads them only when autoload is on.
      if (!it.valueIsAdjusting) {
        mergedPathPanel.isEnabled = table.selectedObject != null
        mergedPathPanel.clear()
        if (mergedPathPanel.isAutoloadEnable()) {
          mergedPathPanel.loadLater(false)
        }
      }
    }
    classHistogramRightTabs
      .addTab(TabInfo(mergedPathPanel)
                .setText("hprof.tab.merged.paths".profilerMessage()))

    classHistogramRightTabs
      .addTab(TabInfo(SummarySnapshotPanel(snapshot, project, topLevelComponent))
                .setText("hprof.tab.summary".profilerMessage()))

    val packagesPanel = SunburstPanel.withModel(project, PackageSunburstModel)

    classHistogramRightTabs
      .addTab(TabInfo(packagesPanel)
                .setText("hprof.tab.packages".profilerMessage()))
    // The sunburst is filled from the whole snapshot at once, not lazily like the other tabs.
    packagesPanel.updateDiagram(snapshot)

    // The first row is selected after the selection listener is installed, so the merged-paths tab
    // receives an initial selection.
    if (table.rowCount > 0) {
      table.setRowSelectionInterval(0, 0)
    }

    return classHistogramRightTabs
  }

  override fun createCenterComponent(): JComponent = this

  companion object {
    /**
     * A getter, not a stored value, so the scale is read on each access; 24 is scaled for the
     * current UI scale.
     */
    internal val ROW_HEIGHT: Int
      get() = JBUIScale.scale(24)
  }

  init {
    // The table goes in a scroll pane so that long class lists scroll and the column headers are
    // shown.
    add(ScrollPaneFactory.createScrollPane(table))
  }
}
