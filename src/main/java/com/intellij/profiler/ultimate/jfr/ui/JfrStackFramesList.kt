/*
 * Shows one stack trace as a single-selection list of frames and opens the source of a method
 * frame when it is selected. The shared appendFrame formats every frame, both for on-screen rows
 * through the cell renderer and for clipboard text through the copy action, so both use the same
 * wording. Selecting a row logs a jump-to-source usage event, then navigation runs in the
 * background, with a dumb-mode notice as the fallback. A right-click popup offers copying the
 * whole stack.
 */
package com.intellij.profiler.ultimate.jfr.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.DumbModeBlockedFunctionality
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CantBeParsedCall
import com.intellij.profiler.model.NativeCall
import com.intellij.profiler.navigateToSourceInBackground
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.ui.ProfilerTabComponentNameWithId
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.async.FRAME_TYPE_KERNEL
import com.intellij.profiler.ultimate.async.FRAME_TYPE_NATIVE
import com.intellij.profiler.ultimate.jfr.JFRMethodCall
import com.intellij.profiler.ultimate.jfr.KotlinInlineJFRMethodCall
import com.intellij.ui.CollectionListModel
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.ColoredTextContainer
import com.intellij.ui.PopupHandler
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBList
import com.intellij.util.ui.TextTransferable
import com.intellij.xml.util.XmlStringUtil
import org.jetbrains.annotations.Nls
import java.awt.Component
import javax.swing.JList
import javax.swing.ListSelectionModel

class JfrStackFramesList(private val project: Project, private val tabId: ProfilerTabComponentNameWithId) : JBList<BaseCallStackElement>(
  CollectionListModel()) {

  companion object {
    /**
     * Only Kotlin inline frames get an extra note; every other frame type yields null, and
     * appendFrame then adds nothing.
     */
    private fun getCommentInfo(node: BaseCallStackElement): @Nls String? =
      when (node) {
        is KotlinInlineJFRMethodCall -> profilerMessage("profiler.kotlin.inline.frame.label")
        else -> null
      }

    private fun appendFrame(container: ColoredTextContainer, frame: BaseCallStackElement) {
      when (frame) {
        is JFRMethodCall -> {
          val lineNumber = if (frame.lineNumber <= 0) -1 else frame.lineNumber

          container.append("${frame.methodName}:${lineNumber}", SimpleTextAttributes.SIMPLE_CELL_ATTRIBUTES)
          container.append(", ${frame.className}", SimpleTextAttributes.SIMPLE_CELL_ATTRIBUTES)
          container.append(" (${frame.fullPackageName})", SimpleTextAttributes.GRAYED_ATTRIBUTES)
          val commentInfo = getCommentInfo(frame)
          if (commentInfo != null) {
            container.append("  $commentInfo", SimpleTextAttributes.GRAYED_ATTRIBUTES)
          }
        }
        is NativeCall -> {
          container.append(profilerMessage("jfr.ui.timeline.stacktrace.native.method", frame.methodWithClassOrFunction()),
                           SimpleTextAttributes.GRAYED_ATTRIBUTES)
        }
        is CantBeParsedCall -> {
          // Unparsed frames are labelled by their type code: native and kernel frames get a worded
          // label, and any other type shows just the raw full name.
          val commentInfo = when (frame.type) {
            FRAME_TYPE_NATIVE -> profilerMessage("jfr.ui.timeline.stacktrace.native.method", frame.fullName())
            FRAME_TYPE_KERNEL -> profilerMessage("jfr.ui.timeline.stacktrace.kernel", frame.fullName())
            else -> frame.fullName()
          }
          container.append(commentInfo, SimpleTextAttributes.GRAYED_ATTRIBUTES)
        }
        else -> {
          // Any frame type not matched above still produces a row, marked with error styling.
          container.append(profilerMessage("jfr.ui.timeline.stacktrace.unknown"),
                           SimpleTextAttributes.ERROR_ATTRIBUTES)
        }
      }
    }
  }

  init {
    selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
    cellRenderer = MyStackFramesListRenderer()
    emptyText.text = profilerMessage("jfr.ui.timeline.content.no.data.available")
    selectionModel.addListSelectionListener {
      // Waits until the selection settles, so a drag across rows opens the source once rather than
      // once for each row passed.
      if (!it.valueIsAdjusting) {
        navigateToSelectedValue()
      }
    }
    val group = DefaultActionGroup().apply { addAction(MyCopyStackAction()) }
    addMouseListener(object : PopupHandler() {
      override fun invokePopup(comp: Component?, x: Int, y: Int) {
        // The menu is built afresh on each popup from the one shared action group.
        val menu = ActionManager.getInstance().createActionPopupMenu("JfrStackFramesList", group)
        menu.component.show(comp, x, y)
      }
    })
  }

  private fun navigateToSelectedValue() {
    ProfilerUsageTriggerCollector.logSnapshotInteraction(
      project,
      ProfilerUsageTriggerCollector.SnapshotActionFusDescriptor.PROFILER_JUMP_TO_SOURCE,
      tabId
    )

    val onDumb = {
      DumbService.getInstance(project).showDumbModeNotificationForFunctionality(
        profilerMessage("jfr.ui.timeline.stacktrace.navigation.not.available"),
        DumbModeBlockedFunctionality.JfrStackFrames
      )
    }
    // Only method frames can be opened; for other frames the usage event above is still logged,
    // but nothing is opened.
    val method = (selectedValue as? JFRMethodCall) ?: return
    val point = RelativePoint.getCenterOf(this)
    navigateToSourceInBackground(project, method, point, onDumb) { element ->
      if (method.lineNumber <= 0) {
        element.navigate(false)
      } else {
        // If the element has no backing file, navigation is dropped silently.
        val file = element.navigationElement.containingFile?.virtualFile ?: return@navigateToSourceInBackground
        OpenFileDescriptor(project, file, method.lineNumber - 1, -1).navigateInEditor(project, false)
      }
    }
  }

  private class MyStackFramesListRenderer : ColoredListCellRenderer<BaseCallStackElement>() {
    override fun customizeCellRenderer(
      list: JList<out BaseCallStackElement>,
      value: BaseCallStackElement?,
      index: Int,
      selected: Boolean,
      hasFocus: Boolean
    ) {
      if (value == null) {
        return
      }
      appendFrame(this, value)
    }
  }

  private inner class MyCopyStackAction : DumbAwareAction() {
    init {
      templatePresentation.text = profilerMessage("jfr.ui.timeline.stacktrace.copy.stack")
      templatePresentation.icon = AllIcons.Actions.Copy
    }

    override fun update(e: AnActionEvent) {
      // Hides the copy entry entirely when the list is empty, since there would be no text to
      // copy.
      e.presentation.isEnabledAndVisible = this@JfrStackFramesList.model.size > 0
    }

    /**
     * The update runs on a background thread and only reads the model size.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
      val builder = TextTransferable.ColoredStringBuilder()
      for (i in 0 until this@JfrStackFramesList.model.size) {
        val value = this@JfrStackFramesList.model.getElementAt(i)
        appendFrame(builder, value)

        // A newline goes only between frames, so three frames give two line breaks and no trailing
        // newline.
        if (i != this@JfrStackFramesList.model.size - 1) {
          builder.append("\n", SimpleTextAttributes.REGULAR_ATTRIBUTES)
        }
      }
      val result = builder.builder.toString()
      // Puts two flavors on the clipboard: an HTML version with the text escaped inside a pre
      // block, and the plain text.
      CopyPasteManager.getInstance().setContents(TextTransferable("<html><body><pre>${XmlStringUtil.escapeString(result)}", result))
    }
  }
}
