// Stand-in for the IntelliJ Platform: notifications (logged; listeners registered on Notifications.Bus also get them)
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

enum class NotificationType { IDE_UPDATE, INFORMATION, WARNING, ERROR }

open class Notification(val groupId: String, var title: String, var content: String, val type: NotificationType) {
  constructor(groupId: String, content: String, type: NotificationType) : this(groupId, "", content, type)

  val actions: MutableList<AnAction> = CopyOnWriteArrayList()
  var isExpired: Boolean = false
    private set

  fun setContent(content: String?): Notification = apply { this.content = content.orEmpty() }
  fun addAction(action: AnAction): Notification = apply { actions.add(action) }
  /**
   * In this stub the icon is dropped, unlike the platform Notification, which keeps it for
   * display.
   */
  fun setIcon(icon: javax.swing.Icon?): Notification = this
  fun expire() { isExpired = true }
  fun notify(project: Project?) = Notifications.Bus.notify(this, project)
}

abstract class NotificationAction(text: String?) : AnAction(text) {
  abstract fun actionPerformed(e: AnActionEvent, notification: Notification)

  /**
   * Unlike the platform, which forwards to the two-argument actionPerformed with the event's
   * notification, this stub does nothing here, so the two-argument method runs only when called
   * directly.
   */
  override fun actionPerformed(e: AnActionEvent) {}

  companion object {
    @JvmStatic
    fun createSimpleExpiring(text: String, action: Runnable): NotificationAction = object : NotificationAction(text) {
      override fun actionPerformed(e: AnActionEvent, notification: Notification) { notification.expire(); action.run() }
    }
  }
}

fun interface Notifications {
  fun notify(notification: Notification)

  object Bus {
    /** Shows notifications: the start (or a test) adds itself here. */
    val listeners: MutableList<Notifications> = CopyOnWriteArrayList()

    @JvmStatic
    @JvmOverloads
    fun notify(notification: Notification, project: Project? = null) {
      val text = listOf(notification.title, notification.content).filter { it.isNotEmpty() }.joinToString(": ")
      val log = Logger.getInstance(Notifications::class.java)
      if (notification.type == NotificationType.ERROR || notification.type == NotificationType.WARNING) log.warn(text) else log.info(text)
      listeners.forEach { it.notify(notification) }
    }
  }
}
