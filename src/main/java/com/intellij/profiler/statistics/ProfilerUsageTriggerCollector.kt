/*
 * Defines the event kinds and payload types for the profiler's usage statistics, a collector whose
 * log functions all have Unit bodies and keep nothing, and Swing helpers that pass profiler-view
 * interactions to logSnapshotInteraction. Tree expansions become EXPAND events, and every
 * speed-search property change becomes a SEARCH event; both carry the view's tab.
 * FusAwareTreeExpander and FusAwareTreeExpansionListener share a weak set of trees. expandAll puts
 * its tree in that set while it expands, and the listener skips events from trees in the set, so
 * only expansions not made through expandAll are reported.
 */
package com.intellij.profiler.statistics

import com.intellij.openapi.project.Project
import com.intellij.profiler.ui.ProfilerTabComponentNameWithId
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.EnumSet
import javax.swing.JTree
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener

// Usage statistics of the profiler: a plain stand-in that accepts the events and sends nothing.

/** Where a snapshot was opened from. */
enum class SnapshotImportOrigin { OPEN_FILE, RECENT, REOPEN_FROM_WIDGET, DRAG_AND_DROP }

/** The UI place a snapshot was opened from. */
open class SnapshotImportSource(val name: String) {
  /**
   * External is a single shared source named "external". DedicatedActionPlace takes its name from
   * the place the caller passes.
   */
  object External : SnapshotImportSource("external")
  class DedicatedActionPlace(place: String) : SnapshotImportSource(place)
}

class SnapshotImportEventData(val origin: SnapshotImportOrigin, val source: SnapshotImportSource)

enum class CaptureMemorySnapshotOrigin { WELCOME_SCREEN, CPU_MEMORY_TAB }

enum class StatisticsProfilerErrorDumpState { NON_EMPTY, EMPTY, NOT_EXIST }

/**
 * Reasons are passed as an EnumSet, so one error can carry several reasons, each at most once.
 */
enum class StatisticsProfilerErrorReason {
  SHORT_SESSION, GRADLE, DUPLICATE_ARGUMENTS, INCOMPATIBLE_JDK, JFR_SYNC_INITIALIZATION_INTERRUPTED, JFR_SYNC_START_FAILURE,
  STOPPED_BEFORE_FLUSHING, FORCEFUL_KILL
}

enum class StatisticsProfilerRunningMode { RUN, ATTACH }

/** Ids a plug-in allows in the usage statistics (tabs, events, places). */
interface ProfilerStatisticsAllowedList {
  val tabIds: List<String>
  val eventIds: List<String>
  val allowedNonActionPlaceNames: List<String>
}

object ProfilerUsageTriggerCollector {
  enum class WelcomePanelActionFusDescriptor {
    OPEN_SNAPSHOT_BUTTON, OPEN_SNAPSHOT_HINT, OPEN_RECENT_CLICK, OPEN_RECENT_CONTEXT, HIDE_RECENT_CLICK, HIDE_RECENT_CONTEXT,
    REVEAL_RECENT, SHOW_DEV_TOOLS, HIGHLIGHT_IDE_PROCESSES, EDIT_CONFIGURATIONS, CHANGE_SNAPSHOT_FOLDER, CAPTURE_MEMORY_SNAPSHOT,
    THREAD_DUMP, CPU_MEMORY_LIVE_CHARTS
  }

  enum class RunWidgetActionFusDescriptor { WIDGET_START_RECORDING, WIDGET_STOP_RECORDING, WIDGET_SHOW_RESULTS }

  enum class SnapshotActionFusDescriptor { PROFILER_JUMP_TO_SOURCE, TL_FILTER_EVENTS, EXPAND, SEARCH }

  enum class EditConfigurationsKind { ADD, REMOVE, CHANGE }

  @JvmStatic fun logWelcomePanelInteraction(project: Project?, action: WelcomePanelActionFusDescriptor, state: Boolean? = null) = Unit
  @JvmStatic fun logRunWidgetInteraction(project: Project?, action: RunWidgetActionFusDescriptor) = Unit
  @JvmStatic fun logSnapshotInteraction(project: Project?, action: SnapshotActionFusDescriptor, tab: ProfilerTabComponentNameWithId?, state: Boolean? = null) = Unit
  @JvmStatic fun logProfilerAttach(project: Project?, configurationTypeId: String, pid: Long) = Unit
  @JvmStatic fun logRecordingStarted(project: Project?, configurationTypeId: String, runConfigurationTypeId: String) = Unit
  @JvmStatic fun logConfigurationsChanged(kind: EditConfigurationsKind, configurationTypeId: String) = Unit
  @JvmStatic fun logMemorySnapshotGenerated(project: Project?, size: Long, origin: CaptureMemorySnapshotOrigin) = Unit
  @JvmStatic fun logBadSnapshotFolder(project: Project?, folderState: Any) = Unit
  @JvmStatic fun logSnapshotImported(project: Project?, providerId: String, size: Long, eventData: SnapshotImportEventData) = Unit
  @JvmStatic fun logSnapshotParsed(project: Project?, size: Long, durationMs: Long, success: Boolean) = Unit

  @JvmStatic
  fun logProfilerError(project: Project, dumpState: StatisticsProfilerErrorDumpState, reasons: EnumSet<StatisticsProfilerErrorReason>,
                       mode: StatisticsProfilerRunningMode) = Unit

  @JvmStatic
  fun logProfilerRecover(project: Project, dumpState: StatisticsProfilerErrorDumpState, reasons: EnumSet<StatisticsProfilerErrorReason>,
                         mode: StatisticsProfilerRunningMode) = Unit
}

/** Reports tree expansions of a profiler view (unless made by the code, see [underSuppressedExpansion]). */
class FusAwareTreeExpansionListener(private val project: Project?, private val tab: ProfilerTabComponentNameWithId) : TreeExpansionListener {
  override fun treeExpanded(event: TreeExpansionEvent) {
    if (!isSuppressed(event.source)) ProfilerUsageTriggerCollector.logSnapshotInteraction(project, ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.EXPAND, tab)
  }

  override fun treeCollapsed(event: TreeExpansionEvent) = Unit

  companion object {
    /**
     * newSetFromMap over a WeakHashMap gives a set with weak keys, so a tree left in it can still
     * be garbage-collected. The set is not synchronized itself, which is why every access takes
     * the lock.
     */
    private val suppressed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Any, Boolean>())

    private fun isSuppressed(tree: Any?) = synchronized(suppressed) { tree in suppressed }

    /** Runs [block] (expanding [tree]) without reporting its expansions. */
    fun underSuppressedExpansion(tree: JTree, block: () -> Unit) {
      // The tree is removed in finally, so an exception from block does not leave it muted. Nested
      // calls for one tree are not counted: the inner finally already removes the tree, and later
      // expansions in the outer block are reported.
      synchronized(suppressed) { suppressed.add(tree) }
      try {
        block()
      }
      finally {
        synchronized(suppressed) { suppressed.remove(tree) }
      }
    }
  }
}

/** Expands and collapses a tree of a profiler view; code-made expansions are not reported. */
open class FusAwareTreeExpander(private val tree: JTree) : com.intellij.ide.TreeExpander {
  override fun expandAll() = FusAwareTreeExpansionListener.underSuppressedExpansion(tree) {
    // rowCount is read again on each pass because expanding a row inserts its children below it.
    // With rows 0 to 2, expanding row 1 that has two children raises rowCount to 5, and the loop
    // goes on through rows 2 to 4.
    var row = 0
    while (row < tree.rowCount) tree.expandRow(row++)
  }

  /**
   * Level 1 keeps only rows whose path has a single node (the root), so everything below the root
   * is collapsed and the root stays open.
   */
  override fun collapseAll() = collapseAll(tree, 1)

  open fun collapseAll(tree: JTree, keepSelectionLevel: Int) {
    // Rows are walked from the bottom because collapsing a row removes only rows below it, which
    // this order has already visited. A row with a null path is skipped.
    for (row in tree.rowCount - 1 downTo 0) {
      val path = tree.getPathForRow(row) ?: continue
      if (path.pathCount > keepSelectionLevel) tree.collapseRow(row)
    }
  }

  override fun canExpand(): Boolean = tree.isShowing

  override fun canCollapse(): Boolean = tree.isShowing
}

/** Reports speed search use in a profiler view. */
class FusAwareSpeedSearchListener(private val project: Project?, private val tab: ProfilerTabComponentNameWithId) : PropertyChangeListener {
  /**
   * Each property change counts as one search, whatever property or value it carries.
   */
  override fun propertyChange(event: PropertyChangeEvent) {
    ProfilerUsageTriggerCollector.logSnapshotInteraction(project, ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.SEARCH, tab)
  }
}
