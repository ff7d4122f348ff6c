package com.intellij.profiler

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.Failure
import com.intellij.profiler.api.NewCallTreeOnlyProfilerData
import com.intellij.profiler.api.ProfilerDumpFileParser
import com.intellij.profiler.api.ProfilerDumpFileParsingResult
import com.intellij.profiler.api.Success
import com.intellij.profiler.model.JVMThread
import com.intellij.profiler.model.ThreadInfo
import com.intellij.profiler.ui.BaseCallStackElementRenderer
import java.io.File

/**
 * Reads collapsed stacks, lines of "frame;frame;frame count" (root call first), into [builder]. A first frame for which
 * [isThread] holds names the thread ([parseThread]); stacks without one go to [NO_THREAD]. Frames are read by [parseFrame].
 */
class CollapsedDumpParser<T>(
  val builder: DummyCallTreeBuilder<T>,
  private val parseThread: (String) -> ThreadInfo,
  private val parseFrame: (String) -> T,
  private val isThread: (String) -> Boolean
) : LineByLineParser() {
  private val frames = HashMap<String, T>()
  private val threads = HashMap<String, ThreadInfo>()

  /** Lines read as stacks (lines that are not stacks are skipped). */
  var stackLines: Int = 0
    private set

  override fun consumeLine(line: String) {
    val text = line.trimEnd()
    if (text.isBlank()) return
    val space = text.lastIndexOf(' ')
    val value = if (space > 0) text.substring(space + 1).toLongOrNull() else null
    if (value == null) return
    val names = text.substring(0, space).split(';')
    val thread = names.first().takeIf(isThread)?.let { threads.getOrPut(it) { parseThread(it) } }
    val stack = (if (thread != null) names.drop(1) else names).filter { it.isNotEmpty() }.map { frames.getOrPut(it) { parseFrame(it) } }
    builder.addStack(thread ?: NO_THREAD, stack, value)
    stackLines++
  }

  companion object {
    /** The thread of stacks that name none. */
    val NO_THREAD: ThreadInfo = JVMThread("All threads")
  }
}

/** A dump parser of collapsed stacks: the result is one call tree shown with [createStackElementRenderer]. */
abstract class CollapsedProfilerDumpFileParserBase(protected val project: Project) : ProfilerDumpFileParser {
  abstract fun createCollapsedParser(project: Project): CollapsedDumpParser<BaseCallStackElement>

  abstract fun createStackElementRenderer(): BaseCallStackElementRenderer

  override fun parse(file: File, indicator: ProgressIndicator): ProfilerDumpFileParsingResult {
    indicator.text = commonProfilerMessage("profiler.import.progress", file.name)
    val parser = createCollapsedParser(project)
    parser.readLargeFile(file, indicator)
    if (parser.stackLines == 0) {
      return Failure(commonProfilerMessage("profiler.collapsed.no.stacks", file.name))
    }
    return Success(NewCallTreeOnlyProfilerData(parser.builder, createStackElementRenderer()))
  }
}
