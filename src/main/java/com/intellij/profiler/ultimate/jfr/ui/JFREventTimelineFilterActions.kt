/*
 * Builds the right-aligned events drop-down link for the JFR timeline. Its popup holds one toggle
 * per event group found among the given event kinds. Toggling an entry logs a usage event, writes
 * the group's visibility into the shared timeline events model and repaints the filtering
 * component, so views that read that model show the change. With no event kinds, the link is
 * disabled and shows a tooltip instead of opening a popup.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAwareToggleAction
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ui.CommonProfilerTabNameWithId
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.components.DropDownLink
import com.intellij.util.ui.components.BorderLayoutPanel
import javax.swing.JComponent

internal class JFREventTimelineFilterActions(
  private val model: JFRTimelineEventsModel,
  private val filteringComponent: JComponent,
  private val eventKinds: List<JfrTimelineEventKind>
) {
  /**
   * Reduces the kinds to their distinct groups, so several kinds that share a group yield a single
   * toggle.
   */
  private val groups: Set<JfrTimelineEventGroup> by lazy {
    eventKinds.mapTo(mutableSetOf()) { it.group }
  }

  /**
   * This is null exactly when there are no event kinds, and doGetComponent relies on that null to
   * build the disabled link.
   */
  private val actionGroup: DefaultActionGroup? by lazy {
    if (eventKinds.isEmpty()) null else DefaultActionGroup().apply {
      groups.forEach { group ->
        val title = commonProfilerMessage("ui.threadlist.show.action.message", group.groupName)
        add(object : DumbAwareToggleAction(title) {
          // Selection is read from the model on every update rather than stored in the action, so
          // it always matches the model's current state.
          override fun isSelected(e: AnActionEvent): Boolean =
            !model.isHidden(group)

          override fun setSelected(e: AnActionEvent, state: Boolean) {
            ProfilerUsageTriggerCollector.logSnapshotInteraction(
              e.project,
              ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.TL_FILTER_EVENTS,
              CommonProfilerTabNameWithId.TIMELINE,
              state
            )
            model.setVisibility(group, state)
            filteringComponent.repaint()
          }

          override fun getActionUpdateThread(): ActionUpdateThread =
            ActionUpdateThread.BGT
        })
      }
    }
  }

  private fun doGetComponent(): JComponent {
    val innerLayout = BorderLayoutPanel().apply {
      val eventsLink = actionGroup?.let { actions ->
        DropDownLink(profilerMessage("jfr.ui.timeline.filter.events.label")) {
          // The popup is created anew on each click, using the data context of the clicked link.
          JBPopupFactory.getInstance().createActionGroupPopup(null, actions, DataManager.getInstance().getDataContext(it), false, null, -1)
        }
      } ?: DropDownLink(profilerMessage("jfr.ui.timeline.filter.events.label"), emptyList()).apply {
        isEnabled = false
        toolTipText = profilerMessage("jfr.ui.timeline.nothing.to.filter.tooltip")
      }

      addToRight(eventsLink)
    }

    // Outer panel keeps the filter link aligned to the right
    return BorderLayoutPanel().apply {
      addToRight(innerLayout)
    }
  }

  /**
   * This is built eagerly at construction, which forces the lazy groups and action group above.
   */
  val component: JComponent = doGetComponent()
}
