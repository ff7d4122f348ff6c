/*
 * Builds the view for a JFR recording. A call-tree component is fed from the sampling events, and
 * two tabs are added to it: a CPU timeline and an events browser. In the browser, selecting a node
 * in the event-type tree filters every item of the stream model into a table whose columns are
 * rebuilt for that selection. Selecting a row fills a properties table and a stack-frame list. The
 * timeline merges per-thread data from all parsed event sets, groups and orders threads by
 * activity, and overlays a JVM user CPU load chart read from CPU_LOAD events.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.execution.ui.layout.impl.JBRunnerTabs
import com.intellij.ide.CommonActionsManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.CallTreeBuildingData
import com.intellij.profiler.api.MultipleCallTreesProfilerData
import com.intellij.profiler.api.SamplingProfilerData
import com.intellij.profiler.model.CantBeParsedCall
import com.intellij.profiler.model.NativeCall
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.statistics.FusAwareSpeedSearchListener
import com.intellij.profiler.statistics.FusAwareTreeExpansionListener
import com.intellij.profiler.ui.BACKGROUND
import com.intellij.profiler.ui.CommonProfilerTabNameWithId
import com.intellij.profiler.ui.MainCallTreeDataComponent
import com.intellij.profiler.ui.TabHolder
import com.intellij.profiler.ui.threadview.ThreadInfoRenderer
import com.intellij.profiler.ui.threadview.UIVisibleThreadInfo
import com.intellij.profiler.ui.threadview.asUIThread
import com.intellij.profiler.ui.timeline.ChartController
import com.intellij.profiler.ui.timeline.TimelineChartLabeler
import com.intellij.profiler.ui.timeline.TimelinePanel
import com.intellij.profiler.ultimate.JavaCallStackElementRenderer
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.jfr.JFRMethodCall
import com.intellij.profiler.ultimate.jfr.JFRProfilerData
import com.intellij.profiler.ultimate.jfr.events.JfrEvents
import com.intellij.profiler.ultimate.jfr.events.JfrSamplingEvents
import com.intellij.profiler.ultimate.jfr.events.JfrThreadTimelineData
import com.intellij.profiler.ultimate.jfr.events.JfrTimelineEvents
import com.intellij.profiler.ultimate.jfr.jmc.EventTypeFolderNode
import com.intellij.profiler.ultimate.jfr.jmc.StreamModel
import com.intellij.profiler.ultimate.model.BaseJavaMethodCall
import com.intellij.profiler.ultimate.ui.ProjectCodeAwareJavaCallStackElementRenderer
import com.intellij.ui.CollectionListModel
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.TreeSpeedSearch
import com.intellij.ui.charts.Coordinates
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.table.TableView
import com.intellij.ui.tabs.TabInfo
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.ListTableModel
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap
import java.text.NumberFormat
import javax.swing.JComponent
import javax.swing.ListSelectionModel
import javax.swing.tree.TreeSelectionModel
import org.openjdk.jmc.common.IMCFrame
import org.openjdk.jmc.common.item.IAttribute
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemFilter
import org.openjdk.jmc.common.item.IMemberAccessor
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.common.item.ItemFilters
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.common.util.TypeHandling
import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.jdk.JdkAttributes
import org.openjdk.jmc.flightrecorder.jdk.JdkFilters

/**
 * Returns the call tree component itself, with the timeline and events tabs appended. The sampling
 * events of all parsed event sets are flattened into one profiler data object.
 */
fun createJFRDumpView(project: Project, parent: Disposable, allEvents: StreamModel, parsedEvents: List<JfrEvents>): JComponent {
  val profilerData = createProfilerData(project, parsedEvents.flatMap { it.samplingEvents })
  val callTreePanel = MainCallTreeDataComponent(project, profilerData, parent)

  val eventTypesTreeModel = EventTypesTreeModel(allEvents.getTypeTree())
  val fieldColumn = EventFieldColumn(profilerMessage("jfr.ui.column.field"))
  val valueColumn = EventValueColumn(profilerMessage("jfr.ui.column.value"))
  val eventProperties = TableView<Pair<IAttribute<*>, Any?>>().apply {
    background = BACKGROUND
  }
  val eventStackTrace = JfrStackFramesList(project, JFREventsTabNameWithId)
  // Passed to setMaxItemsForSizeCalculation below, so that column sizing looks at no more than
  // this many rows.
  val maxItemsForSizeCalculation = 100
  val eventsList = TableView<IItem>().apply {
    selectionMode = ListSelectionModel.SINGLE_SELECTION
    setMaxItemsForSizeCalculation(maxItemsForSizeCalculation)
    background = BACKGROUND
    EventsListSpeedSearch(this).setupListeners()
    selectionModel.addListSelectionListener { selectionEvent ->
      if (selectionEvent.valueIsAdjusting) return@addListSelectionListener
      val event = selectedObject
      if (event != null) {
        // The unchecked cast lets the attribute and stack-trace accessors be looked up for this
        // concrete event type.
        val type = event.type as IType<IItem>
        val eventAttributes = type.attributes
        // Type and stack trace are left out of the properties table; the stack trace is shown as
        // frames in its own tab instead.
        val filteredAttributes = filterMetaAttributes(eventAttributes)
        val properties = filteredAttributes.map { it to it.getAccessor(type).getMember(event) }

        // For event types without a stack-trace attribute the accessor is null, so the frame list
        // falls back to empty.
        val stackTraceAccessor = JfrAttributes.EVENT_STACKTRACE.getAccessor(type)
        val stackTrace = stackTraceAccessor?.getMember(event)
                           ?.frames ?: emptyList<IMCFrame>()
        eventProperties.setModelAndUpdateColumns(ListTableModel(arrayOf<ColumnInfo<*, *>>(fieldColumn, valueColumn), properties))
        eventStackTrace.model = CollectionListModel(stackTrace.map { it.toCallStackElement() })
      }
      else {
        // When the selection is cleared, both panels get empty models but keep the same two
        // columns.
        eventProperties.setModelAndUpdateColumns(ListTableModel(arrayOf<ColumnInfo<*, *>>(fieldColumn, valueColumn), emptyList()))
        eventStackTrace.model = CollectionListModel<BaseCallStackElement>()
      }
    }
  }
  val eventsCountExceededLimitComponent = EventsCountExceededLimitComponent()
  val eventTypeTree = Tree(eventTypesTreeModel).apply {
    TreeSpeedSearch.installOn(this, true, EventTypePathName)
      .addChangeListener(FusAwareSpeedSearchListener(project, JFREventsTabNameWithId))
    cellRenderer = EventTypeCellRenderer()
    selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
    background = BACKGROUND
    addTreeSelectionListener { event ->
      val selectedNodes = getSelectedNodes(Any::class.java, null)
      val selectedTypes = selectedNodes
        .flatMap { eventTypesTreeModel.getLeafs(it) }
        .map { it.type }
      // Items are matched by type identifier; the filtered result is a collection of per-type item
      // groups, flattened here into one row list.
      val filteredEvents = allEvents.getItems().apply(getFilter(selectedTypes)).flatMap { it.toList() }
      // Only attributes shared by all selected event types become columns
      val columns = when {
        // With nothing selected there are no columns, and the type filter matches an empty
        // identifier set. Example: types with attributes {start, duration, thread} and {start,
        // thread, class} intersect to the columns start and thread.
        selectedTypes.isEmpty() -> mutableListOf<IAttribute<*>>()
        else -> filterMetaAttributes(selectedTypes.map { it.attributes.toSet() }.reduce { a, b -> a.intersect(b) }).toMutableList().also {
          // A folder selection can mix event types in one table, so the event-type attribute,
          // removed by filterMetaAttributes, is added back as a column to tell rows apart.
          if (getSelectedNodes(Any::class.java, null).filterIsInstance<EventTypeFolderNode>().isNotEmpty())
            it.add(JfrAttributes.EVENT_TYPE)
        }
      }.map { createColumnInfo(it) }.toTypedArray()
      // The -1 means no column is sorted initially; the column set is replaced on every tree
      // selection.
      eventsList.setModelAndUpdateColumns(ListTableModel(columns, filteredEvents, -1))
      eventsCountExceededLimitComponent.updateForSelection(event)
    }
    addTreeExpansionListener(FusAwareTreeExpansionListener(project, JFREventsTabNameWithId))
  }

  val eventInfoTabs = JBRunnerTabs(project, parent).apply {
    addTab(TabInfo(JBScrollPane(eventProperties)).setText(profilerMessage("jfr.ui.tab.properties")))
    addTab(TabInfo(JBScrollPane(eventStackTrace)).setText(profilerMessage("jfr.ui.tab.stack.trace")))
  }

  // Vertical split: the event table takes 90% of the height and the property/stack tabs take the
  // rest.
  val eventsSplitter = OnePixelSplitter(true, 0.9f).apply {
    firstComponent = eventsCountExceededLimitComponent.wrap(JBScrollPane(eventsList))
    secondComponent = eventInfoTabs
  }
  val commonActionsManager = CommonActionsManager.getInstance()
  val treeExpander = EventTypesTreeExpander(eventTypeTree)
  val actions = DefaultActionGroup(
    commonActionsManager.createExpandAllAction(treeExpander, eventTypeTree),
    commonActionsManager.createCollapseAllAction(treeExpander, eventTypeTree)
  )
  val eventTypesTree = ToolbarDecorator.createDecorator(eventTypeTree)
    .setActionGroup(actions)
    .setToolbarPosition(ActionToolbarPosition.TOP)
    .setPanelBorder(JBUI.Borders.empty())
    .createPanel()

  // Horizontal split: the type tree takes 20% of the width on the left.
  val eventsPanel = JfrEventsPanel(false, 0.2f).apply {
    firstComponent = eventTypesTree
    secondComponent = eventsSplitter
  }

  // Timeline data from every parsed event set feeds a single timeline tab.
  val cpuTimelineEvents = parsedEvents.flatMap { it.timelineEvents }
  val timelineTab = createCPUTimelineTab(allEvents, cpuTimelineEvents, project)
  callTreePanel.addTab(TabHolder(timelineTab, CommonProfilerTabNameWithId.TIMELINE))
  callTreePanel.addTab(TabHolder(TabInfo(eventsPanel), JFREventsTabNameWithId))
  return callTreePanel
}

/**
 * Grouping key for similar threads; for example, "pool-1-thread-3" and "pool-2-thread-7" both
 * become "poolthread".
 */
private fun onlyLetters(threadName: String) = threadName.filter { it.isLetter() }

/**
 * Java frames (JIT-compiled, interpreted, inlined) become JFRMethodCall, with a signature only
 * when a formal descriptor is present. Any other frame type is parsed as a native call, and if
 * that fails it is kept as CantBeParsedCall holding the raw method name.
 */
private fun IMCFrame.toCallStackElement(): BaseCallStackElement =
  when (type) {
    IMCFrame.Type.JIT_COMPILED, IMCFrame.Type.INTERPRETED, IMCFrame.Type.INLINED -> {
      val signature = method.formalDescriptor?.let { BaseJavaMethodCall.signatureFromDescriptor(it) }
      JFRMethodCall(this, signature)
    }
    else -> {
      NativeCall.read(method.methodName) ?: CantBeParsedCall(method.methodName)
    }
  }

/**
 * Given a project, frames are rendered with a project-code-aware renderer that uses a
 * package-based detector. With a null project, the shared plain Java renderer is used. Each
 * sampling event group becomes one call tree, named by the group name and keyed by the group id.
 */
fun createProfilerData(project: Project?, samplingEventTypes: List<JfrSamplingEvents>): SamplingProfilerData {
  val callStackRenderer =
    if (project != null) ProjectCodeAwareJavaCallStackElementRenderer(project, ProjectCodeDetectorByPackage(project))
    else JavaCallStackElementRenderer.INSTANCE
  return MultipleCallTreesProfilerData(
    samplingEventTypes.map {
      CallTreeBuildingData(it.group.groupName, callStackRenderer, it.sampling, it.group.id)
    }
  )
}

private fun createCPUTimelineTab(
  events: StreamModel,
  timelineEventTypes: List<JfrTimelineEvents>,
  project: Project
): TabInfo {
  val jfrTimelineEventsModel = JFRTimelineEventsModel()
  val totalAmountOfEvents = timelineEventTypes.sumOf { it.timelineRepository.values.sumOf { entry -> entry.timestamps.size } }
  val cpuUserLoad = ArrayList<Coordinates<Long, Double>>()
  // Items are processed in per-type batches. If any accessor is missing for a batch, a warning is
  // logged and the whole batch is skipped.
  events.getItems().apply(JdkFilters.CPU_LOAD).forEach { jfrEvents ->
    val timestampAccessor = JfrAttributes.START_TIME.getAccessor(jfrEvents.type)
    val userCpuAccessor = JdkAttributes.JVM_USER.getAccessor(jfrEvents.type)
    val systemCpuAccessor = JdkAttributes.JVM_SYSTEM.getAccessor(jfrEvents.type)
    if (timestampAccessor == null) return@forEach warnNull("timestampAccessor")
    if (userCpuAccessor == null) return@forEach warnNull("userCpuAccessor")
    if (systemCpuAccessor == null) return@forEach warnNull("systemCpuAccessor")
    jfrEvents.forEach { jfrEvent ->
      val timestampMillis = timestampAccessor.getMember(jfrEvent).clampedLongValueIn(UnitLookup.EPOCH_MS)
      cpuUserLoad += Coordinates.of(timestampMillis, userCpuAccessor.getMember(jfrEvent).doubleValueIn(UnitLookup.PERCENT_UNITY))
    }
  }
  // Light events are grouped per thread and per kind; heavy events carry the info payload and are
  // grouped per UI thread.
  val (lightTimelineEvents, heavyTimelineEvents) = combine(timelineEventTypes)
  val model = JFRThreadTimelineModel(
    jfrTimelineEventsModel,
    lightTimelineEvents,
    heavyTimelineEvents,
    *arrayOf(createCpuUserLoadChartController(cpuUserLoad))
  )
  val timelineComponent = TimelinePanel(model, JFRTimelineEventUIContentProvider(project), project).apply {
    // The renderer knows the heavy-event threads and colours each event by asking the events model
    // for its kind's colour.
    setTimelineRenderer(ThreadInfoRenderer(heavyTimelineEvents.keys).timelineCellRenderer(TimelineTreeComponent) { event ->
      jfrTimelineEventsModel.getColor(event.kind)
    })
    setRootVisible(false)
    setRootHandlesVisible(false)
    chart.setSlidersEnabled(true)
    setStringConverter(ThreadNodeName)
  }
  val timelineTab = TabInfo(timelineComponent)
  // The filter actions side panel is built from the timeline kind of every parsed event set.
  return timelineTab.setSideComponent(JFREventTimelineFilterActions(jfrTimelineEventsModel, timelineComponent, timelineEventTypes.map { it.timelineEventKind }).component)
}

private fun combine(
  timelineEventTypes: List<JfrTimelineEvents>
): TimelineTypes {
  // A LinkedHashMap keeps first-seen thread order. A thread present in several event sets gets one
  // list holding each set's data.
  val timelineEvents = LinkedHashMap<ThreadInfo, MutableList<JfrThreadTimelineData>>()
  var totalAmountOfEvents = 0
  timelineEventTypes.forEach { jfrTimelineEvents ->
    jfrTimelineEvents.timelineRepository.forEach { (threadInfo, jfrTimelineData) ->
      totalAmountOfEvents += jfrTimelineData.timestamps.size
      timelineEvents.computeIfAbsent(threadInfo, NewTimelineDataList).add(jfrTimelineData)
    }
  }
  val reorderedTimelineEvents = reorder(timelineEvents)
  // Each thread's data is keyed by kind, so a later entry of the same kind replaces an earlier
  // one. The sequences are lazy and recompute their events on every iteration.
  val lightTimelineEvents = reorderedTimelineEvents.mapValues { (_, timelineData) ->
    timelineData.associateBy(JfrThreadTimelineData::kind).mapValues { (kind, timelineData) ->
      sequence<LightJfrTimelineEvent> {
        timelineData.timestamps.forEach { start, end, _ ->
          val event = LightJfrTimelineEvent.fromKind(kind, timelineData.pivot + start, end - start)
          yield(event)
        }
      }
    }
  }
  // All kinds of a thread are concatenated in list order, which reorder sets to descending kind.
  // asIterable keeps this lazy, so every iteration re-runs the sequence.
  val heavyTimelineEvents = reorderedTimelineEvents.map { entry ->
    entry.key.asUIThread() to sequence<HeavyJfrTimelineEvent> {
      for (timelineData in entry.value) {
        timelineData.timestamps.forEach { start, end, info ->
          val event = HeavyJfrTimelineEvent(timelineData.pivot + start, info, timelineData.kind, end - start)
          yield(event)
        }
      }
    }.asIterable()
  }.toMap()
  return lightTimelineEvents to heavyTimelineEvents
}

// Groups threads whose names differ only in non-letter characters; groups are ordered by their busiest thread
private fun reorder(timelineEvents: MutableMap<ThreadInfo, MutableList<JfrThreadTimelineData>>): Map<ThreadInfo, List<JfrThreadTimelineData>> {
  // Counts are cached per thread because the comparator is called repeatedly during max and sort
  // operations.
  val eventsCountCache = Object2IntOpenHashMap<ThreadInfo>(timelineEvents.size)
  val eventsCountComparator = Comparator<Map.Entry<ThreadInfo, List<JfrThreadTimelineData>>> { i1, i2 ->
    cpuEventsCount(i1, eventsCountCache).compareTo(cpuEventsCount(i2, eventsCountCache))
  }
  val similarThreads = timelineEvents.entries.groupBy { onlyLetters(it.key.name) }
  // Maps the busiest entry of each group (the key) to the whole group (the value).
  val topThread2SimilarThreads = similarThreads.values.associateBy { threadsAndEvents ->
    threadsAndEvents.maxWith(eventsCountComparator)
  }
  // Groups are sorted by their top thread, descending. Example: {worker-1: 50, worker-2: 10} and
  // {main: 30} yield worker-1, worker-2, main.
  val topSortedThreads = topThread2SimilarThreads.entries.sortedWith { (i1, _), (i2, _) ->
    eventsCountComparator.compare(i2, i1)
  }
  // The cache is cleared, and so is the caller's map; the result is built from entries captured
  // earlier.
  eventsCountCache.clear()
  timelineEvents.clear()
  val result = LinkedHashMap<ThreadInfo, List<JfrThreadTimelineData>>()

  topSortedThreads.forEach { (_, threadsAndEvents) ->
    threadsAndEvents.sortedWith(eventsCountComparator.reversed()).forEach { (threadInfo, events) ->
      events.sortByDescending { it.kind }
      result[threadInfo] = events
    }
  }
  return result
}

/**
 * The first count computed for a ThreadInfo is cached and reused for every later comparison.
 */
private fun cpuEventsCount(entry: Map.Entry<ThreadInfo, List<JfrThreadTimelineData>>, cache: Object2IntOpenHashMap<ThreadInfo>) = cache.computeIfAbsent(entry.key) {
  entry.value.sumOf {
    if (it.kind != JfrTimelineEventKind.CPU_SLEEPING) it.timestamps.size // sleeping intervals are not counted
    else 0
  }
}

/**
 * The accessor is resolved from each row's own type, because a folder selection can put several
 * event types in one table.
 */
private fun createColumnInfo(attribute: IAttribute<*>) = object : ColumnInfo<IItem, Any?>(attribute.name) {
  override fun valueOf(item: IItem?) = item?.let {
    val accessor = attribute.getAccessor(it.type) as IMemberAccessor<Any, Any>
    accessor.getMember(it)
  }

  // Comparable values are compared as they are; all other values are compared by their
  // TypeHandling string.
  override fun getComparator(): Comparator<IItem> = compareBy<IItem> {
    val value = valueOf(it)
    value as? Comparable<*> ?: getTypeHandlingValueString(value)
  }

  override fun getRenderer(item: IItem?) = EventValueCellRenderer()
}

private fun createCpuUserLoadChartController(cpuUserLoad: Iterable<Coordinates<Long, Double>>): ChartController {
  // showPinpointToNearestCoordinate is enabled for this chart.
  return ChartController(cpuUserLoad, CpuLoadChartStyle, object : TimelineChartLabeler {
    override val showPinpointToNearestCoordinate = true

    override fun createLabel(coordinates: Coordinates<Long, Double>): String? {
      val doubleValue = coordinates.y
      // Values outside 0..1 get no label; 0.25 is formatted with the default locale's percent
      // format, for example as 25%.
      if (doubleValue !in 0.0..1.0) return null
      return profilerMessage("jfr.ui.timeline.cpu.load.label", NumberFormat.getPercentInstance().format(doubleValue))
    }
  })
}

@NlsSafe
internal fun getTypeHandlingValueString(value: Any?): String = TypeHandling.getValueString(value) ?: "null"

/**
 * Removes event type and stack trace, which the UI shows separately (the stack trace in its own
 * tab, the type as an added column).
 */
private fun filterMetaAttributes(attributes: Collection<IAttribute<*>>) = attributes.filter { it != JfrAttributes.EVENT_TYPE && it != JfrAttributes.EVENT_STACKTRACE }

/**
 * Logged under the JFRProfilerData logger category.
 */
private fun warnNull(name: String) = Logger.getInstance(JFRProfilerData::class.java).warn("Unable to access CPU_LOAD: $name is null")

private fun getFilter(eventTypes: List<IType<IItem>>): IItemFilter {
  // Builds a filter that matches items whose type identifier is in the given set.
  return ItemFilters.type(eventTypes.map { it.identifier }.toSet())
}

/**
 * The first map holds light events as lazy sequences per thread and kind; the second holds heavy
 * events per UI thread.
 */
private typealias TimelineTypes = Pair<Map<ThreadInfo, Map<JfrTimelineEventKind, Sequence<LightJfrTimelineEvent>>>, Map<UIVisibleThreadInfo, Iterable<HeavyJfrTimelineEvent>>>
