// Stand-in for the IntelliJ Platform: dumb mode (never on here: there is no indexing)
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.ToggleAction
import javax.swing.Icon

interface DumbAware

interface PossiblyDumbAware {
  fun isDumbAware(): Boolean = this is DumbAware
}

abstract class DumbAwareAction : AnAction, DumbAware {
  constructor() : super()
  constructor(icon: Icon?) : super(null, null, icon)
  constructor(text: String?) : super(text)
  constructor(text: String?, description: String?, icon: Icon?) : super(text, description, icon)
  constructor(text: () -> String?) : super(text())
  constructor(text: () -> String?, icon: Icon?) : super(text(), null, icon)
  constructor(text: () -> String?, description: () -> String?, icon: Icon?) : super(text(), description(), icon)

  companion object {
    @JvmStatic
    fun create(text: String?, action: (com.intellij.openapi.actionSystem.AnActionEvent) -> Unit): DumbAwareAction =
      object : DumbAwareAction(text) { override fun actionPerformed(e: com.intellij.openapi.actionSystem.AnActionEvent) = action(e) }
  }
}

abstract class DumbAwareToggleAction : ToggleAction, DumbAware {
  constructor() : super()
  constructor(text: String?) : super(text)
  constructor(text: String?, description: String?, icon: Icon?) : super(text, description, icon)
  constructor(text: () -> String?) : super(text())
  constructor(text: () -> String?, description: () -> String?, icon: Icon?) : super(text(), description(), icon)
}

enum class DumbModeBlockedFunctionality { GotoDeclaration, GotoClass, ActionWithoutId, JfrStackFrames, Other }

open class DumbService(val project: Project) {
  /**
   * Does nothing here; IntelliJ shows the user a notification that the feature waits for indexing.
   */
  fun showDumbModeNotificationForFunctionality(message: String, functionality: DumbModeBlockedFunctionality) {}

  companion object {
    @JvmStatic fun getInstance(project: Project): DumbService = project.getService(DumbService::class.java)
    /**
     * Always false here; IntelliJ returns true while indexes are being built.
     */
    @JvmStatic fun isDumb(project: Project): Boolean = false
  }
}
