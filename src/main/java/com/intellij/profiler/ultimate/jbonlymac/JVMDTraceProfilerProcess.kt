/*
 * Profiles a JVM on macOS by pairing a DTrace CPU sampling script with a native JVMTI agent
 * injected into the target process. The companion's attach validates the target and agent file,
 * and then, inside attachBase, injects the agent with two temp-file options and builds the process
 * object. When DTrace stops, onDTraceStopped sends the agent a shutdown option and, on a pooled
 * thread, parses the agent's events file into compiled-method address ranges and a thread list,
 * held in a volatile future. postProcessData blocks on that future, replaces unresolved memory
 * frames in the call tree with methods, and renames threads from the agent's data.
 */
package com.intellij.profiler.ultimate.jbonlymac

import com.intellij.ide.BrowserUtil
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.MisConfiguredException
import com.intellij.profiler.api.AttachFailedException
import com.intellij.profiler.api.AttachableTargetProcess
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.CollapsedProfilerDumpWriter
import com.intellij.profiler.api.NewCallTreeOnlyProfilerData
import com.intellij.profiler.api.configurations.ProfilerConfigurationState
import com.intellij.profiler.dtrace.DTraceProfilerProcessBase
import com.intellij.profiler.dtrace.cpuProfilerScript
import com.intellij.profiler.dtrace.FullDumpParser
import com.intellij.profiler.model.JVMThread
import com.intellij.profiler.model.NativeThread
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.model.Transformation
import com.intellij.profiler.sudo.SudoProcessHandler
import com.intellij.profiler.ultimate.JavaCallStackElementRenderer
import com.intellij.profiler.ultimate.JavaTargetProcess
import com.intellij.profiler.ultimate.attachAgentUsingNativeJattach
import com.intellij.profiler.ultimate.throwIfFailed
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.async.javaCollapsedDumpWriter
import com.intellij.profiler.ultimate.async.tryToHandleSpacesInAgentPath
import com.intellij.profiler.ultimate.jbonlymac.configurations.JVMDTraceProfilerConfigurationState
import com.intellij.profiler.ultimate.model.JavaCachingStackElementReader
import com.intellij.profiler.ultimate.model.UnknownMemoryJavaCall
import com.intellij.profiler.parseHexLong
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Future
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

/**
 * The constructor is private, so instances come only from attach, after the agent was injected;
 * jitLogFilePath is the agent's events file, not its plain log.
 */
internal class JVMDTraceProfilerProcess private constructor(
  project: Project,
    targetProcess: AttachableTargetProcess,
    override val profilerConfiguration: ProfilerConfigurationState,
    attachedTimestamp: Long, dtraceProcessHandler: SudoProcessHandler,
    private val jvmAgentPath: String, private val jitLogFilePath: String
) : DTraceProfilerProcessBase(project, targetProcess, attachedTimestamp, dtraceProcessHandler) {
  override val helpId: String = "procedures.profiler"

  /**
   * Written by onDTraceStopped on its own thread and read by postProcessData, hence volatile;
   * while still null, postProcessData falls back to EventLogData.EMPTY.
   */
  @Volatile
  private var eventLogDataFuture: Future<EventLogData>? = null

  companion object {
    /**
     * When this system property is set, it overrides both the sources-layout path and the bundled
     * agent path.
     */
    private const val AGENT_PATH_PROPERTY = "idea.settings.profiler.agent.path"
    internal val staticLogger: Logger = logger<JVMDTraceProfilerProcess>()
    private const val BUNDLED_AGENT_PATH = "profiler/macosx/libperfmap.dylib"
    fun attach(targetProcess: JavaTargetProcess,
               configuration: JVMDTraceProfilerConfigurationState,
               timeoutInMilliseconds: Int, project: Project): Promise<JVMDTraceProfilerProcess> {
      // A target without preserved frame pointers is rejected with a MisConfiguredException whose
      // fix action opens an external article in the browser.
      if (!targetProcess.preserveFramePointer) {
        val message = profilerMessage(
          "dtrace.exceptions.cant.attach")
        val details = profilerMessage("dtrace.exceptions.details.link")
        return Promises.rejectedPromise(
          object : MisConfiguredException(project, message, details) {
            override fun fixAction(project: Project) {
              BrowserUtil.browse("https://medium.com/netflix-techblog/java-in-flames-e763b3d32166")
            }
          })
      }
      val jitLoggerAgent = getNativeAgentFile()
      // Checked before attachBase is called, so a missing agent fails the promise without starting
      // DTrace.
      if (!jitLoggerAgent.exists()) {
        return Promises.rejectedPromise(AttachFailedException(profilerMessage(
          "dtrace.exceptions.cant.find.agent", AGENT_PATH_PROPERTY)))
      }
      return attachBase(
        targetProcess, PerformInBackgroundOption.ALWAYS_BACKGROUND, cpuProfilerScript(configuration.settings),
        timeoutInMilliseconds, project
      ) { handler: SudoProcessHandler, indicator: ProgressIndicator ->
        val agentPath = jitLoggerAgent.absolutePath.tryToHandleSpacesInAgentPath()
        // The agent writes its events here; onDTraceStopped later parses this file through
        // jitLogFilePath.
        val eventLogFile: File = FileUtil.createTempFile(
          "pid-" + targetProcess.pid + "-jvmti-agent-events.log", "")
        staticLogger.info("native agent events log will be written into " + eventLogFile.absolutePath)
        val logFile: File = FileUtil.createTempFile(
          "pid-" + targetProcess.pid + "-jvmti-agent.log", "")
        // The agent receives comma-separated key=value pairs naming both temp files.
        val agentOptions = "events_file=${eventLogFile.absolutePath},log_file=${logFile.absolutePath}"
        // If injection fails, throwIfFailed throws inside the attachBase callback, so no process
        // object is built.
        attachAgentUsingNativeJattach(
          targetProcess.pid, agentPath, agentOptions, timeoutInMilliseconds, indicator).throwIfFailed(targetProcess)
        return@attachBase JVMDTraceProfilerProcess(
          project, targetProcess, configuration, System.currentTimeMillis(), handler,
          agentPath, eventLogFile.absolutePath)
      }
    }

    /**
     * Lookup order: the system property first, then the plugin sources tree when running from
     * sources, then the bundled file under the IDE lib directory.
     */
    private fun getNativeAgentFile(): File {
      val nativeAgentPath = System.getProperty(AGENT_PATH_PROPERTY)
      if (nativeAgentPath != null) {
        staticLogger.info("read native agent path from system property: $nativeAgentPath")
        return File(nativeAgentPath)
      }
      if (PluginManagerCore.isRunningFromSources()) {
        return File(PathManager.getHomePath(), "plugins/profiler/ultimate/jvmti-agent/libperfmap.dylib")
      }
      return File(PathManager.getLibPath(), BUNDLED_AGENT_PATH)
          .also { staticLogger.info("use bundled native agent from $it") }
    }

    private data class EventLogData(
      val compiledMethods: MemoryRangesStorage<CompiledMethod>,
      val threads: List<ThreadInfo>
    ) {
      companion object {
        /**
         * Used when no events log has been parsed, so postProcessData still runs with no method
         * ranges and no threads.
         */
        val EMPTY = EventLogData(MemoryRangesStorage.EMPTY, emptyList())
      }
    }

    // Line layout: thread id, one more token, thread type ("java:" or "native:"), thread name
    internal fun parseThread(line: String): ThreadInfo {
      val id = line.substringBefore(' ')
      // Skips the id and the token after it: for "123 x native: 123", indexOf(' ', 4) is 5, so the
      // type starts at 6.
      val typeStartedAt = line.indexOf(' ', id.length + 1) + 1
      val type = line.substring(typeStartedAt).substringBefore(' ')
      // Continuing the example, the title starts at 6 + 7 + 1 = 14, giving "123"; a line with
      // nothing after the type token has no title to cut.
      val title = line.substring(typeStartedAt + type.length + 1)
      return when (type) {
        "java:" -> JVMThread(id, title)
        "native:" -> NativeThread(id, if (title == id) "" else title)
        else -> throw IllegalArgumentException("""Unknown thread type: '$type' in line: '$line'""")
      }
    }


    /**
     * Only UnknownMemoryJavaCall frames are resolved: the address is parsed as hex and looked up
     * with findBestReplace. A match's whole list replaces the frame; with no match, the frame
     * stays as it is.
     */
    internal fun transformTreeElement(compiledMethods: MemoryRangesStorage<out CompiledMethod>,
                                      callStackElement: BaseCallStackElement): Transformation<BaseCallStackElement> {
      return if (callStackElement is UnknownMemoryJavaCall) {
        val methodCall = findBestReplace(compiledMethods, callStackElement.address.parseHexLong())
        methodCall?.all?.let { Transformation.ListOf(it) } ?: Transformation.Single(callStackElement)
      }
      else Transformation.Single(callStackElement)
    }

    internal fun renameThread(threads: List<ThreadInfo>, oldName: String): ThreadInfo {
      // findLast lets the latest entry for a native id win; ids the agent never reported become
      // plain native threads.
      return threads.findLast { it.nativeId == oldName } ?: NativeThread.fromId(oldName)
    }
  }

  override fun createDumpParser(): FullDumpParser<BaseCallStackElement> {
    val cachingStackElementReader = JavaCachingStackElementReader.getInstance(project)
    // The stack element parser shares the project-level caching reader that is also handed to the
    // events log parser.
    return FullDumpParser(DTraceThreadParser,
                          DTraceStackElementParser(cachingStackElementReader))
  }

  override fun createProfilerData(builder: DummyCallTreeBuilder<BaseCallStackElement>): NewCallTreeOnlyProfilerData {
    return NewCallTreeOnlyProfilerData(builder, JavaCallStackElementRenderer.INSTANCE)
  }

  override fun createDumpWriter(data: NewCallTreeOnlyProfilerData): CollapsedProfilerDumpWriter {
    // The collapsed dump is labelled with the target's full name and the attach timestamp.
    return javaCollapsedDumpWriter(data.builder, targetProcess.fullName, attachedTimestamp)
  }

  override fun onDTraceStopped() {
    // The shutdown request runs on its own pooled thread with a 5000 ms timeout and is not
    // awaited, so log parsing starts at the same time.
    ApplicationManager.getApplication().executeOnPooledThread {
      attachAgentUsingNativeJattach(targetProcess.pid, jvmAgentPath, "shutdown", 5000)
    }
    eventLogDataFuture = ApplicationManager.getApplication().executeOnPooledThread(Callable {
      val reader = JavaCachingStackElementReader.getInstance(project)
      val threads = mutableListOf<ThreadInfo>()
      val methods = mutableListOf<MemoryRangeWithData<CompiledMethod>>()
      // The parser fills the threads and methods lists in place; both are read only after
      // readLargeFile returns.
      val parser = AgentEventsLogParser(threads, methods, reader, this@JVMDTraceProfilerProcess)
      parser.readLargeFile(File(jitLogFilePath), dumpReadIndicator)
      EventLogData(MemoryRangesStorage(methods, 500), threads)
    })
  }

  override fun postProcessData(builder: DummyCallTreeBuilder<BaseCallStackElement>): DummyCallTreeBuilder<BaseCallStackElement> {
    // get() blocks until parsing ends and rethrows a parsing failure wrapped by the future.
    val (compiledMethods, threads) = eventLogDataFuture?.get() ?: EventLogData.EMPTY
    // Cancellation is checked after that wait, which may be long, before the tree is rewritten.
    dumpReadIndicator.checkCanceled()
    val statistics = CallsMappingStatistics()
    // Frames are resolved before threads are renamed; the resolver records its mapping results in
    // statistics.
    builder.transformTreeElements(CompiledMethodResolver(compiledMethods, statistics))
    builder.renameThreads(EventLogThreadRenamer(threads))
    // The share is out-of-range requests over all requests; for example, 5 of 200 logs 2.5%.
    LOG.info(
      "Memory range storage: requests out of range: " +
      "${compiledMethods.outOfRangeRequests}, " +
      "${compiledMethods.outOfRangeRequests / compiledMethods.totalRequests.toDouble() * 100.0}% of all"
    )
    return builder
  }
}
