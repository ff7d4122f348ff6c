/*
 * Fills the profiler tool window. The project's tool window manager sets up the window first, and
 * then a WelcomeScreenPanel is wrapped in content that cannot be closed and is added to it.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.content.ContentFactory
import com.intellij.util.ContentsUtil

internal class ProfilerToolWindow : ToolWindowFactory, DumbAware {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    ProfilerToolWindowManager.getInstance(project).initToolWindow(toolWindow)
    with(WelcomeScreenPanel(project)) panel@{
      with(ContentFactory.getInstance().createContent(this, profilerMessage("ui.profiler.welcome.screen"), false)) {
        isCloseable = false
        // Makes the panel a child of the content, so disposing the content disposes the panel too.
        Disposer.register(this, this@panel)
        ContentsUtil.addContent(toolWindow.contentManager, this, true)
      }
    }
  }
}
