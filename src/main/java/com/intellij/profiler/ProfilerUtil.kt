package com.intellij.profiler

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.psi.NavigatablePsiElement
import com.intellij.ui.awt.RelativePoint
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration

const val PROFILER_NOTIFICATION_GROUP: String = "Profiler"

/** [message] with this error's message: "message: error message". */
fun Throwable.explain(message: String): String {
  val cause = generateSequence(this) { it.cause }.mapNotNull { it.message?.takeIf(String::isNotBlank) }.firstOrNull()
  return if (cause == null) message else "$message: $cause"
}

/** "05:07" for minutes and seconds, "1:05:07" with hours. */
fun durationToCompactString(duration: Duration): String {
  val seconds = duration.seconds
  val h = seconds / 3600
  val m = seconds % 3600 / 60
  val s = seconds % 60
  return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
}

fun isProcessAlive(pid: Int): Boolean = ProcessHandle.of(pid.toLong()).map { it.isAlive }.orElse(false)

/** Reads a hexadecimal number, with or without "0x". */
fun String.parseHexLong(): Long = java.lang.Long.parseUnsignedLong(trim().removePrefix("0x").removePrefix("0X"), 16)

/** Where snapshots go when no folder is set: ~/snapshots. */
fun getDefaultSnapshotFolder(): Path = Paths.get(System.getProperty("user.home"), "snapshots")

/** A dump file of a profiler; [temp] if it is in a temporary place (not the snapshot folder). */
data class SnapshotFile(val dumpFile: File, val temp: Boolean)

/**
 * Finds the source of [element] in the background, then on the EDT gives the first found to [navigate]. In dumb mode
 * [onDumb] is called; without source a warning is shown.
 */
fun navigateToSourceInBackground(
  project: Project,
  element: BaseCallStackElement,
  point: RelativePoint?,
  onDumb: () -> Unit,
  navigate: (NavigatablePsiElement) -> Unit
) {
  if (DumbService.isDumb(project)) {
    onDumb()
    return
  }
  ApplicationManager.getApplication().executeOnPooledThread {
    val targets = try { element.calcNavigatables(project) } catch (e: Exception) { emptyArray() }
    ApplicationManager.getApplication().invokeLater {
      val target = targets.firstOrNull()
      if (target != null) navigate(target)
      else ProfilerToolWindowManager.getInstance(project).showWarningBalloon(commonProfilerMessage("profiler.declarationNotFound"))
    }
  }
}

/** How the Profiler tool window comes up with a new tab. */
class ToolWindowActivationProperties(
  val requestFocusInToolwindow: Boolean = true,
  val showBallon: Boolean = true,
  val shouldActivate: () -> Boolean = { true }
)

/**
 * A profiler cannot work because of the settings or the environment; [fixActionText] names what [fixAction] does about it.
 */
abstract class MisConfiguredException(val project: Project, message: String, val fixActionText: String) :
  com.intellij.execution.ExecutionException(message) {
  abstract fun fixAction(project: Project)

  /** Shows the message with the fix as a sticky notification. */
  fun notifyUser() {
    Notification(PROFILER_NOTIFICATION_GROUP, commonProfilerMessage("profiler.misconfigured.title"), message ?: "", NotificationType.ERROR)
      .addAction(NotificationAction.createSimpleExpiring(fixActionText) { fixAction(project) })
      .notify(project)
  }
}

/** Messages of the profiler to the user. */
object ProfilerManager {
  /** An error notification that stays until closed. */
  @JvmStatic
  fun showStickyError(message: String, project: Project?) {
    Notification(PROFILER_NOTIFICATION_GROUP, commonProfilerMessage("profiler.error.title"), message, NotificationType.ERROR).notify(project)
  }
}

/** Shows a snapshot file in the system file manager. */
object RevealSnapshotAction {
  @JvmStatic
  fun openFile(file: File) = com.intellij.ide.actions.RevealFileAction.openFile(file)
}
