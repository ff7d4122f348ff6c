/*
 * Opens a profiler dump, either chosen by the user or passed in by a caller, and shows its parsed
 * data in the Profiler tool window. The file-based entry points either find the provider and
 * compression with ProfilerDumpParserProviderFinder or take the provider from the caller and check
 * the file's header. Every path that gets a provider reaches doImport. doImport refuses compressed
 * dumps unless the provider's policy is Allow and parses in a cancellable background task. Then,
 * on the EDT, it either records the file in the history and shows the data, or shows a sticky
 * error.
 */
package com.intellij.profiler.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.profiler.ProfilerDataManager
import com.intellij.profiler.ProfilerDumpParserProviderFinder
import com.intellij.profiler.ProfilerManager
import com.intellij.profiler.api.CompressedDumpsAware
import com.intellij.profiler.api.Failure
import com.intellij.profiler.api.ProfileHistoryConfiguration
import com.intellij.profiler.api.ProfilerDumpDescriptor
import com.intellij.profiler.api.ProfilerDumpFileParsingResult
import com.intellij.profiler.api.ProfilerDumpParserProvider
import com.intellij.profiler.api.Success
import com.intellij.profiler.api.profilerDumpParserProviders
import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.compressed.CompressedDumpParsePolicy
import com.intellij.profiler.compressed.DumpCompression
import com.intellij.profiler.explain
import com.intellij.profiler.statistics.ProfilerUsageTriggerCollector
import com.intellij.profiler.statistics.SnapshotImportEventData
import java.io.File
import javax.swing.JComponent

/** "Open Snapshot...": chooses a profiler dump and opens it in the Profiler tool window. */
class ImportProfilerResultAction : DumbAwareAction() {
  /**
   * Nothing happens without a project or when the chooser returns no file; the chosen
   * VirtualFile's path is used as a local java.io.File.
   */
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val file = chooseProfilerSnapshot(project) ?: return
    importProfilerDump(project, File(file.path))
  }

  companion object {
    private val LOG = Logger.getInstance(ImportProfilerResultAction::class.java)

    /** Asks the user for a snapshot file. */
    @JvmStatic
    fun chooseProfilerSnapshot(project: Project): VirtualFile? =
      FileChooser.chooseFile(FileChooserDescriptorFactory.createSingleFileDescriptor()
                               .withTitle(commonProfilerMessage("profiler.import.choose.title")), project, null)

    /**
     * Delegates to the file overload without custom bars, header or description, so the provider
     * is picked by ProfilerDumpParserProviderFinder.
     */
    @JvmStatic
    fun importProfilerDump(project: Project, descriptor: ProfilerDumpDescriptor, eventData: SnapshotImportEventData? = null) =
      importProfilerDump(project, descriptor.file, eventData = eventData)

    /** Opens [file] with the provider that knows it (by its first bytes or extension); a file none knows is answered with a message. */
    @JvmStatic
    fun importProfilerDump(project: Project, file: File, customLiveBars: JComponent? = null, customHeader: String? = null,
                           customDescription: String? = null, eventData: SnapshotImportEventData? = null) {
      // A Failure carries a ready user message and goes straight to the sticky error; a Success
      // gives the provider and the detected compression, and both are passed to doImport
      // unchanged.
      when (val found = ProfilerDumpParserProviderFinder().findParserProvider(file, profilerDumpParserProviders)) {
        is ProfilerDumpParserProviderFinder.Result.Failure -> showError(project, file, found.message)
        is ProfilerDumpParserProviderFinder.Result.Success ->
          doImport(project, file, found.provider, found.compression, customLiveBars, customHeader, customDescription, eventData)
      }
    }

    /** Opens [file] with [provider]. */
    @JvmStatic
    fun importProfilerDump(project: Project, file: File, provider: ProfilerDumpParserProvider, customHeader: String?,
                           customDescription: String?, eventData: SnapshotImportEventData?) {
      // Reads at most the first 4 bytes (fewer for a shorter file) to detect compression; a null
      // result makes doImport parse the file directly with the provider.
      val compression = file.inputStream().use { DumpCompression.of(it.readNBytes(4)) }
      doImport(project, file, provider, compression, null, customHeader, customDescription, eventData)
    }

    /**
     * Shared end of all imports: the compression decides whether the file is parsed directly or
     * through the provider's compressed-dump policy.
     */
    private fun doImport(project: Project, file: File, provider: ProfilerDumpParserProvider, compression: DumpCompression?,
                         customLiveBars: JComponent?, customHeader: String?, customDescription: String?,
                         eventData: SnapshotImportEventData?) {
      // Statistics are logged only when eventData is given, and before the compression check, so
      // an import refused below is still counted.
      eventData?.let { ProfilerUsageTriggerCollector.logSnapshotImported(project, provider.id, file.length(), it) }
      // Null for providers that are not CompressedDumpsAware, so the check below rejects every
      // compressed dump of such a provider.
      val policy = (provider as? CompressedDumpsAware)?.parsePolicy
      // For example, a gzip dump for a provider without an Allow policy gets the "extract
      // manually" error, and no task is queued.
      if (compression != null && policy !is CompressedDumpParsePolicy.Allow) {
        showError(project, file, commonProfilerMessage("profiler.import.extract.manually", file.name))
        return
      }
      // The third argument makes the task cancellable; run executes on a background thread under
      // the given indicator.
      object : Task.Backgroundable(project, commonProfilerMessage("profiler.import.progress", file.name), true) {
        override fun run(indicator: ProgressIndicator) {
          indicator.text = commonProfilerMessage("profiler.import.progress", file.name)
          val result: ProfilerDumpFileParsingResult = try {
            if (compression != null) {
              // The stream from compression.open is closed by use after parsing. The parser comes
              // from the policy, not the provider. The cast holds because a non-null compression
              // only gets here when the policy is Allow.
              compression.open(file).use { (policy as CompressedDumpParsePolicy.Allow).createParser(project).parse(it, indicator) }
            }
            else provider.createParser(project).parse(file, indicator)
          }
          catch (e: ProcessCanceledException) {
            // Cancellation is rethrown so the task ends quietly instead of being turned into a
            // Failure message.
            throw e
          }
          catch (e: Throwable) {
            LOG.warn("cannot open $file", e)
            // Any other Throwable becomes a Failure: the "can't parse" text followed by the first
            // non-blank message in the exception's cause chain, via explain.
            Failure(e.explain(commonProfilerMessage("profiler.import.cant.parse", file.name)))
          }
          // Both the history and the tool window are updated on the EDT.
          ApplicationManager.getApplication().invokeLater {
            when (result) {
              is Success -> {
                // Only dumps that parsed successfully enter the recent-snapshots history, where
                // they move to the top.
                ProfileHistoryConfiguration.getInstance(project).register(file)
                ProfilerDataManager.getInstance(project).showData(result.data, file.name, file, customLiveBars, customHeader, customDescription)
              }
              is Failure -> showError(project, file, result.message)
            }
          }
        }
      }.queue()
    }

    /**
     * Every refused or failed import is logged at info level and shown as a sticky error
     * notification.
     */
    private fun showError(project: Project, file: File, message: String) {
      LOG.info("cannot open $file: $message")
      ProfilerManager.showStickyError(message, project)
    }
  }
}
