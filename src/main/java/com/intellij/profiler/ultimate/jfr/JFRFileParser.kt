/*
 * Reads a Java Flight Recorder recording, either from a file on disk or from an input stream
 * treated as compressed, and turns it into profiler data or a failure message. Both public entry
 * points funnel into one private parse, which sets up progress steps, loads the recording's chunks
 * in parallel through the JMC loader, and then builds a StreamModel from the collected event
 * arrays. ProfilerDataBuilder is added as a parser extension, so its sinks see every event as it
 * streams past. These sinks record facts about the recording and count events that go past a cap,
 * and create reads those facts once loading has finished.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.registry.Registry
import com.intellij.profiler.explain
import com.intellij.profiler.api.Failure
import com.intellij.profiler.api.ProfilerData
import com.intellij.profiler.api.ProfilerDumpFileParser
import com.intellij.profiler.api.ProfilerDumpFileParsingResult
import com.intellij.profiler.api.Success
import com.intellij.profiler.compressed.CompressedDumpsAwareFileParser
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.jfr.events.JfrEvent
import com.intellij.profiler.ultimate.jfr.events.JfrEventTypesBuilder
import com.intellij.profiler.ultimate.jfr.jmc.StreamModel
import com.intellij.util.ArrayUtil
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.io.ByteBufferUtil
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min
import org.openjdk.jmc.common.io.IOToolkit
import org.openjdk.jmc.common.unit.ITypedQuantity
import org.openjdk.jmc.common.unit.UnitLookup
import org.openjdk.jmc.flightrecorder.CouldNotLoadRecordingException
import org.openjdk.jmc.flightrecorder.internal.EventArrays
import org.openjdk.jmc.flightrecorder.internal.IChunkSupplier
import org.openjdk.jmc.flightrecorder.internal.InvalidJfrFileException
import org.openjdk.jmc.flightrecorder.parser.IEventSink
import org.openjdk.jmc.flightrecorder.parser.IEventSinkFactory
import org.openjdk.jmc.flightrecorder.parser.IParserExtension
import org.openjdk.jmc.flightrecorder.parser.ParserExtensionRegistry
import org.openjdk.jmc.flightrecorder.parser.ValueField

class JFRFileParser(private val project: Project?) : ProfilerDumpFileParser, CompressedDumpsAwareFileParser {
  override val helpId = "procedures.profiler"

  /**
   * The file is checked first, so a missing or non-JFR file fails before any channel is opened.
   * The channel sits in an AtomicReference and mapped buffers collect in byteBuffers, so the
   * finally block can close and unmap whatever was created, even when parsing throws halfway.
   */
  override fun parse(file: File, indicator: ProgressIndicator): ProfilerDumpFileParsingResult {
    validate(file)?.let { return it }

    val fileChannel = AtomicReference<FileChannel?>()
    val byteBuffers = mutableListOf<ByteBufferTrackingWrapper>()

    try {
      fileChannel.set(FileChannel.open(file.toPath(), StandardOpenOption.READ))
      return parse(indicator, isCompressed = false, FileChunkSupplierProvider(fileChannel, this, byteBuffers))
    }
    finally {
      IOToolkit.closeSilently(fileChannel.get())
      byteBuffers.forEach { ByteBufferUtil.cleanBuffer(it.buffer) }
    }
  }

  /**
   * With isCompressed set, there is no file-reading progress step. The stream is closed in the
   * finally block whatever the outcome.
   */
  override fun parse(inputStream: InputStream, indicator: ProgressIndicator): ProfilerDumpFileParsingResult {
    try {
      return parse(indicator, isCompressed = true, StreamChunkSupplierProvider(inputStream))
    }
    finally {
      IOToolkit.closeSilently(inputStream)
    }
  }

  /**
   * A ProcessCanceledException is rethrown so cancellation propagates instead of becoming a
   * Failure. An OutOfMemoryError and an InvalidJfrFileException become user-facing failures
   * without logging, and any other throwable is logged and wrapped.
   */
  private fun parse(indicator: ProgressIndicator,
                    isCompressed: Boolean,
                    chunkSupplierProvider: (progressTracker: MultipleStepsProgressTracker) -> IChunkSupplier): ProfilerDumpFileParsingResult {

    // For example, a file parsed on Windows gets three steps (reading, native symbols, model),
    // while a stream on another OS gets only the model step.
    val progressSteps = buildList {
      if (!isCompressed) {
        add(ReadingJfrProgressStep())
      }
      if (ProfilerDataBuilder.maybeNeedToResolveNativeSymbols()) {
        add(ResolvingNativeSymbolsProgressStep())
      }
      add(BuildingModelProgressStep())
    }

    val progressTracker = MultipleStepsProgressTracker(progressSteps, indicator)
    val profilerDataBuilder = ProfilerDataBuilder(project, progressTracker)

    val events: EventArrays
    try {
      val parserExtensions = ParserExtensionRegistry.getParserExtensions()
      // The builder is appended after the registered extensions, so its sink factory takes part in
      // loading alongside them.
      events = readChunks(parserExtensions + profilerDataBuilder, chunkSupplierProvider(progressTracker), indicator)
    }
    catch (e: ProcessCanceledException) {
      throw e
    }
    catch (e: OutOfMemoryError) {
      return Failure(profilerMessage("jfr.parser.result.failure.memory"))
    }
    catch (e: Throwable) {
      return when (e) {
        is InvalidJfrFileException -> Failure(e.explain(profilerMessage("jfr.parser.result.failure.file.invalid.format")))
        else -> {
          LOG.error(e)
          Failure(e.explain(profilerMessage("jfr.parser.result.failure.cant.parse")))
        }
      }
    }

    // This is checked again after loading, so a cancel that arrives during the last chunk skips
    // the costly model build.
    progressTracker.checkCanceled()
    try {
      return Success(profilerDataBuilder.create(StreamModel(events.getArrays())))
    }
    finally {
      // The tracker is stopped even if create throws.
      profilerDataBuilder.finish()
    }
  }

  /**
   * A MappedByteBuffer is indexed by Int, so Int.MAX_VALUE bounds one mapping: a 1 GiB file gets a
   * single buffer here, while a 3 GiB file gets null and MappedChunkSupplier receives the bound
   * instead. Every buffer mapped here is added to byteBuffers so the caller's finally can clean
   * it.
   */
  internal fun createChunkSupplier(fileChannel: FileChannel,
                                   byteBuffers: MutableList<ByteBufferTrackingWrapper>,
                                   progressTracker: ReadingJfrProgressStep): IChunkSupplier {
    val size = fileChannel.size()
    val maxBufferSize: Long = Int.MAX_VALUE.toLong()
    // Files that fit into a single mapping are mapped at once
    val singleBuffer = if (size <= maxBufferSize) {
      fileChannel.map(
        FileChannel.MapMode.READ_ONLY, 0, size)
        .withTracking(progressTracker)
        .also { byteBuffers.add(it) }
    }
    else null
    return MappedChunkSupplier(size,
                               singleBuffer,
                               fileChannel,
                               maxBufferSize,
                               progressTracker,
                               byteBuffers)
  }

  /**
   * This parser extension wraps the JMC event sinks through ProfilerEventSinkFactory. Its inner
   * sinks set the fields below while chunks load on pool threads, and create reads them only after
   * all loaders are done.
   */
  class ProfilerDataBuilder(project: Project?,
                            private val progressTracker: MultipleStepsProgressTracker) : IParserExtension {

    /**
     * This is a per-sink cap on how many events reach the wrapped JMC sink; it is 10000 unless the
     * registry key overrides it.
     */
    private val limit = Registry.intValue("idea.profiler.jfr.max.cpu.events", 10000)

    internal val builder = JFRProfilerData.Builder(project)
    /**
     * A concurrent list is used because chunks load on several pool threads at once.
     */
    internal val limitingSinks: ConcurrentList<LimitingEventSink> = ContainerUtil.createConcurrentList()
    private var devaluedNativeStacks = false
    private var isWinAsyncDump = false
    private var isJetBrainsRuntime = false
    /**
     * The set is concurrent and keyed by path, so a DLL reported by several chunks is kept once.
     */
    private val unresolvedWinDlls: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private var intervalFromIntervalFieldMs: Int? = null
    private var usedWallSamplingIntervalMs: Int? = null
    private var samplingMode: String? = null
    /**
     * This starts at Long.MAX_VALUE so that min keeps the earliest start seen. If no start event
     * arrives, the value stays Long.MAX_VALUE.
     */
    private var recordingStartTimeMs: Long = Long.MAX_VALUE
    private var hasFakeNativeEvents = false

    override fun getValueInterpretation(eventTypeId: String?, fieldId: String?): Nothing? {
      return null
    }

    override fun getEventSinkFactory(subFactory: IEventSinkFactory): IEventSinkFactory {
      return ProfilerEventSinkFactory(subFactory, this)
    }

    /**
     * Every event reaches the builder, but only the first limit events reach the JMC sink, while
     * size counts them all. With limit 10000 and 25000 events, the sink gets 10000 and size ends
     * at 25000.
     */
    internal inner class LimitingEventSink(val event: JfrEvent, private val sink: IEventSink) : IEventSink {
      var size = 0L
        private set

      override fun addEvent(values: Array<out Any>) {
        builder.addEvent(event, values)
        if (size < limit) {
          sink.addEvent(values)
        }
        size++
      }
    }

    /**
     * Every value array, null included, is forwarded first. Only non-null arrays are inspected,
     * and a field lookup yields null when the name is absent from the data structure or its value
     * is not a String.
     */
    internal abstract inner class BaseSink(protected val sink: IEventSink, protected val dataStructure: List<ValueField>) : IEventSink {
      override fun addEvent(values: Array<out Any>?) {
        sink.addEvent(values)
        values?.let(this::processEvent)
      }

      protected abstract fun processEvent(values: Array<out Any>)
      protected fun getStringField(fieldName: String, values: Array<out Any>) =
        dataStructure
          .indexOfFirst { it.name == fieldName }
          .takeIf { it >= 0 }
          ?.let { values[it] as? String }
    }

    internal inner class WinAsyncDetectorSink(sink: IEventSink, dataStructure: List<ValueField>) : BaseSink(sink, dataStructure) {
      override fun processEvent(values: Array<out Any>) {
        // The flag is only ever set, never cleared, so one matching event in any chunk marks the
        // whole dump.
        val nameField = getStringField("Name", values) ?: return

        if (nameField.startsWith(WIN_ASYNC_MARKER)) {
          isWinAsyncDump = true
        }
      }
    }

    internal inner class JetBrainsRuntimeVendorDetectorSink(sink: IEventSink, dataStructure: List<ValueField>) : BaseSink(sink, dataStructure) {
      override fun processEvent(values: Array<out Any>) {
        val keyField = getStringField("Key", values) ?: return
        val valueField = getStringField("Value", values) ?: return

        // Both the key and the value must match exactly.
        if (keyField == JAVA_VM_VENDOR && valueField == JETBRAINS_RUNTIME_VENDOR) {
          isJetBrainsRuntime = true
        }
      }
    }

    internal inner class JetBrainsRuntimeWindowsNativeSymbolsSink(sink: IEventSink, dataStructure: List<ValueField>) : BaseSink(sink, dataStructure) {
      override fun processEvent(values: Array<out Any>) {
        val dllPathField = getStringField("DLL path", values) ?: return
        getStringField("Checksum", values)

        // Empty DLL paths are ignored.
        if (dllPathField.isNotEmpty()) {
          unresolvedWinDlls += dllPathField
        }
      }
    }

    /**
     * The recording settings `cstack=no` and `keepFakeEventsCStackNo=true` each set a flag for the
     * whole recording.
     */
    internal inner class NoCStackDetectorSink(sink: IEventSink, dataStructure: List<ValueField>) : ActiveRecordingSink(sink, dataStructure) {
      override fun doProcessEvent(name: String, value: String) {
        if (name == "cstack" && value == "no") {
          devaluedNativeStacks = true
        }
        if (name == "keepFakeEventsCStackNo" && value == "true") {
          hasFakeNativeEvents = true
        }
      }
    }

    /**
     * Each setting is taken from its first occurrence only; later values for the same name are
     * ignored.
     */
    internal inner class WallClockIntervalDetectorSink(sink: IEventSink, dataStructure: List<ValueField>) : ActiveRecordingSink(sink, dataStructure) {
      override fun doProcessEvent(name: String, value: String) {
        if (samplingMode == null && name == "event") {
          samplingMode = value
        }
        if (intervalFromIntervalFieldMs == null && name == "interval") {
          intervalFromIntervalFieldMs = value.toIntOrNull().valueToMs()
        }
        if (usedWallSamplingIntervalMs == null && name == "usedWallInterval") {
          usedWallSamplingIntervalMs = value.toIntOrNull().valueToMs()
        }
      }

      /**
       * The value is read as nanoseconds and divided with integer division: 20000000 gives 20,
       * while 500000 gives 0, which becomes null, as does a value that is missing or not a number.
       */
      private fun Int?.valueToMs(): Int? {
        val nanos = this ?: 0
        val millis = nanos / 1000000
        return millis.takeIf { it != 0 }
      }
    }

    /**
     * Only events that carry both a "Setting Name" and a "Setting Value" string reach
     * doProcessEvent.
     */
    internal abstract inner class ActiveRecordingSink(sink: IEventSink, dataStructure: List<ValueField>) : BaseSink(sink, dataStructure) {
      final override fun processEvent(values: Array<out Any>) {
        val name = getStringField("Setting Name", values) ?: return
        val value = getStringField("Setting Value", values) ?: return
        doProcessEvent(name, value)
      }

      abstract fun doProcessEvent(name: String, value: String)
    }

    internal inner class RecordingStartSink(sink: IEventSink, dataStructure: List<ValueField>) : BaseSink(sink, dataStructure) {
      private val accessor: JfrEventTypesBuilder.DataStructureAccessor<ITypedQuantity<*>> =
        JfrEventTypesBuilder.DataStructureAccessor(ITypedQuantity::class.java,
                                                   dataStructure,
                                                   listOf(IsRecordingStartField))
      /**
       * The value is converted to epoch milliseconds, clamped to the Long range. The update locks
       * the builder because several chunks may report a start concurrently, and min keeps the
       * earliest.
       */
      override fun processEvent(values: Array<out Any>) {
        val startTime = accessor.get(values).clampedLongValueIn(UnitLookup.EPOCH_MS)
        synchronized(this@ProfilerDataBuilder) { recordingStartTimeMs = min(recordingStartTimeMs, startTime) }
      }
    }

    companion object {
      private const val WIN_ASYNC_MARKER = "win-async-profiler"
      private const val JAVA_VM_VENDOR = "java.vm.vendor"
      private const val JETBRAINS_RUNTIME_VENDOR = "JetBrains s.r.o."
      private const val WIN_NATIVE_SYMBOL_INFO_ID = "profiler.Windows.NativeSymbols.Info"

      /**
       * Native symbol resolution is planned only on Windows, which decides whether parse adds that
       * progress step.
       */
      fun maybeNeedToResolveNativeSymbols(): Boolean = SystemInfo.isWindows
    }

    fun finish() {
      progressTracker.stop()
    }

    /**
     * Sink sizes are summed per event into the model's real counts, so totals stay right even
     * where the cap cut events off. For example, two chunk sinks for one event with sizes 8000 and
     * 9000 give 17000.
     */
    fun create(model: StreamModel): ProfilerData {
      SinksByEvent(limitingSinks)
        .fold(0L) { acc, element -> acc + element.size }
        .forEach { (event, count) -> model.setRealEventCount(event.identifier, count) }

      // The interval applies only in wall mode, and the used wall interval wins over the plain
      // interval when both parsed to a non-zero value.
      val wallClockSampleInterval = if (samplingMode == "wall") {
        usedWallSamplingIntervalMs ?: intervalFromIntervalFieldMs
      }
      else null
      val contentsDescriptor =
        JfrContentsDescriptor(devaluedNativeStacks, isWinAsyncDump, isJetBrainsRuntime, wallClockSampleInterval, hasFakeNativeEvents,
                              recordingStartTimeMs)

      return builder.create(model, progressTracker, contentsDescriptor)
    }
  }

  /**
   * Chunk headers are read one after another on the calling thread until the supplier returns no
   * loader. Each new chunk is then loaded on a pool of up to four threads, and the results are
   * built only after every loader finishes.
   */
  @Suppress("ReturnValueIgnored")
  private fun readChunks(extensions: List<IParserExtension>, chunkSupplier: IChunkSupplier, indicator: ProgressIndicator): EventArrays {
    val context = CancellableLoaderContext(extensions, indicator)

    val threadPool = AppExecutorUtil.createBoundedApplicationPoolExecutor("JFR Loader", 4)
    try {
      val loaders = mutableListOf<Future<*>>()
      val loadedChunkTimestamps = mutableSetOf<Any>()
      while (true) {
        // Read the start of the next chunk
        val loader = JmcFlightRecordingLoader.createChunkLoader(chunkSupplier, context, ArrayUtil.EMPTY_BYTE_ARRAY, true) ?: break

        // Skip chunks that were already loaded
        if (loadedChunkTimestamps.add(loader.timestamp)) {
          loaders += threadPool.submit(loader)
        }
      }

      // A recording with no loadable chunk is reported as an invalid format by parse.
      if (loaders.isEmpty()) {
        throw InvalidJfrFileException("No readable chunks in recording")
      }

      // Waiting in submission order means the first failing loader's exception is the one that
      // surfaces; the finally block then interrupts the rest.
      loaders.forEach {
        it.get()
      }
    }
    catch (e: InterruptedException) {
      throw CouldNotLoadRecordingException(e)
    }
    catch (e: ExecutionException) {
      // Known exception types are rethrown unwrapped, so parse's catch clauses see the loader's
      // real exception; for instance, a ProcessCanceledException, being a RuntimeException, still
      // reaches the cancellation rethrow.
      val cause = e.cause
      when (cause) {
        is Error -> throw cause
        is RuntimeException -> throw cause
        is IOException -> throw cause
        is CouldNotLoadRecordingException -> throw cause
        else -> throw CouldNotLoadRecordingException(cause)
      }
    }
    finally {
      // The pool is shut down even on failure, and the thread waits up to one minute for loaders
      // to stop.
      threadPool.shutdownNow()
      threadPool.awaitTermination(1, TimeUnit.MINUTES)
    }
    return context.buildEventArrays()
  }
}

private val LOG = com.intellij.openapi.diagnostic.Logger.getInstance(JFRFileParser::class.java)

/** A failure when [file] is missing or does not start like a JFR recording, null when it can be read. */
private fun validate(file: File): ProfilerDumpFileParsingResult? {
  if (!file.isFile) return Failure(profilerMessage("jfr.parser.result.failure.file.not.found", file.path))
  // readNBytes stops at end of file, so a file shorter than four bytes yields read below 4 and is
  // rejected before the header comparison.
  val magic = ByteArray(4)
  val read = file.inputStream().use { it.readNBytes(magic, 0, magic.size) }
  return if (read < magic.size || !magic.contentEquals("FLR\u0000".toByteArray())) Failure(profilerMessage("jfr.parser.result.failure.file.invalid.format"))
  else null
}
