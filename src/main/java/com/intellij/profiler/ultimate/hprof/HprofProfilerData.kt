package com.intellij.profiler.ultimate.hprof

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.api.ProfilerData
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.hprof.impl.HprofDump
import com.intellij.profiler.ultimate.hprof.ui.ClassHistogramPanel
import com.intellij.profiler.ultimate.hprof.ui.MemoryViewTopLevelComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBPanelWithEmptyText
import org.jetbrains.annotations.Nls
import javax.swing.JComponent

class HprofProfilerData(private val hprof: HprofDump, private val corruptedException: Exception? = null) : ProfilerData {

  /**
   * The data counts as empty exactly when loading failed with an exception.
   */
  private val empty = corruptedException != null

  override fun isEmpty(): Boolean {
    return empty
  }

  override fun doCreateTopLevelComponent(project: Project, parent: Disposable): JComponent {
    // Whichever component is created, the parent takes over disposal of hprof.
    Disposer.register(parent, hprof)
    val memoryViewComponent = MemoryViewTopLevelComponent(project)
    val histogramTab = ClassHistogramPanel(hprof, project, memoryViewComponent)
    // Children are disposed before their parent, so the memory view and its tabs go before the
    // dump.
    Disposer.register(hprof, memoryViewComponent)
    // Hprof dump must outlive ClassHistogramTab and any other tab:
    // dispose it together with top level component
    memoryViewComponent.addTab(histogramTab, histogramTab.table)
    return memoryViewComponent
  }

  override fun doCreateEmptyDataComponent(project: Project, parent: Disposable): JComponent {
    Disposer.register(parent, hprof)
    val panel = JBPanelWithEmptyText()
    // Without a localized message, only the generic failure text is shown.
    if (corruptedException != null && corruptedException.localizedMessage != null) {
      panel.emptyText.appendLine(
        profilerMessage("hprof.load.error.failed.with.message"))
      // A clarified message is preferred; otherwise the raw localized message is shown in error
      // style.
      panel.emptyText.appendLine(clarifyExceptionMessage(corruptedException.message, corruptedException)
                                 ?: corruptedException.localizedMessage, SimpleTextAttributes.ERROR_ATTRIBUTES, null)
    }
    else {
      panel.emptyText.appendLine(
        profilerMessage("hprof.load.error.failed.without.message"))
    }
    return panel
  }

  /**
   * Returns an exception message that tries to clarify the given error.
   */
  @Nls
  private fun clarifyExceptionMessage(message: String?, throwable: Throwable): String? {
    // A null message gives null, so the caller falls back to localizedMessage.
    return if (message == null) null
    else if (throwable is IllegalArgumentException && message.startsWith("newLimit > capacity: ")) {
      // This error is produced when we are trying to write outside of a ByteBuffer capacity.
      profilerMessage("hprof.load.error.fileIsCorrupted")
    }
    else if (throwable is RuntimeException && message.startsWith("Invalid format. Got: YOURKIT_FILE_60000")) {
      // This error is produced when we are trying to use YourKit memory snapshot as a HPROF dump.
      profilerMessage("hprof.load.error.yourkitSnapshots")
    }
    else null
  }
}
