/*
 * Reads async-profiler collapsed stacks into a call tree and writes call trees back out in that
 * form. The provider tells the IDE which files it handles and makes an `AsyncProfilerFileParser`,
 * which uses `createCollapsedParser`. That parser treats bracketed frames as thread headers,
 * decoded by `parseAsyncProfilerThread`. It sorts every other frame into native or Java and passes
 * it to the project's caching reader.
 */
package com.intellij.profiler.ultimate.async

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.profiler.CollapsedDumpParser
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.api.CollapsedProfilerDumpWriter
import com.intellij.profiler.api.ProfilerDumpFileParser
import com.intellij.profiler.api.ProfilerDumpParserProvider
import com.intellij.profiler.model.JVMThread
import com.intellij.profiler.model.NativeCall
import com.intellij.profiler.ultimate.model.JavaCachingStackElementReader
import com.intellij.profiler.ultimate.profilerMessage
import org.jetbrains.annotations.PropertyKey

fun createCollapsedParser(project: Project?): CollapsedDumpParser<BaseCallStackElement> {
  val reader = JavaCachingStackElementReader.getOrCreate(project)
  return CollapsedDumpParser(
    DummyCallTreeBuilder(),
    ::parseAsyncProfilerThread,
    { frame ->
      val clean = frame.substringBeforeLast("_[")
      // C++ and Objective-C checks run first, so such frames go to native parsing even if they
      // contain '.' or '/'.
      when {
        NativeCall.isCPPCall(clean) || NativeCall.isObjCCall(clean) -> reader.parseNativeCall(clean)
        isLinuxLib(clean) -> reader.parseNativeCall(clean)
        isJvmMethod(clean) -> reader.parseJavaCall(clean)
        else -> reader.parseNativeCall(clean)
      }
    }
  ) { it.startsWith('[') && it.endsWith(']') && it != "[unknown]" }
}

/**
 * "java/lang/Thread.run" is a JVM method; "malloc" has no separator, and "/usr/lib/x.so" starts
 * with '/', so both fail.
 */
private fun isJvmMethod(str: String) = (str.contains('/') || str.contains('.')) && StringUtil.isJavaIdentifierStart(str.first())

private fun isLinuxLib(str: String) = str.startsWith("/")

internal fun parseAsyncProfilerThread(string: String): JVMThread {
  // Expects the header's enclosing brackets, already checked by the predicate in
  // `createCollapsedParser`.
  val nameNoBrackets = string.drop(1).dropLast(1)
  if (nameNoBrackets.startsWith("tid=")) {
    // "[tid=42]" gives JVMThread("id=42").
    return JVMThread("id=" + nameNoBrackets.substring("tid=".length))
  }
  else {
    val nativeId = nameNoBrackets.substringAfterLast(" tid=", "")
    if (nativeId == "") {
      // "[worker]" has no " tid=", so the whole text becomes the thread.
      return JVMThread(nameNoBrackets)
    }
    else {
      // For "main tid=123": 12 - 3 - 5 = 4, so the name is "main" and the thread is
      // JVMThread("123", "main").
      val name = nameNoBrackets.substring(0, nameNoBrackets.length - nativeId.length - " tid=".length)
      return JVMThread(nativeId, name)
    }
  }
}

/** Opens async-profiler's collapsed stacks ("frame;frame;frame count" lines). */
class AsyncProfilerDumpParserProvider : ProfilerDumpParserProvider {
  override val id: String = "Async Profiler Collapsed Dump"
  override val name: String = profilerMessage("async.profiler.collapsed.dump.name")
  override val requiredFileExtension: String = "collapsed"
  override fun createParser(project: Project): ProfilerDumpFileParser = AsyncProfilerFileParser(project)
}

/** Writes a call tree as collapsed stacks with Java frames in async-profiler's form (`pkg/Class.method`). */
fun javaCollapsedDumpWriter(builder: DummyCallTreeBuilder<BaseCallStackElement>, name: String, timestamp: Long): CollapsedProfilerDumpWriter =
  CollapsedProfilerDumpWriter(builder, name, timestamp, CollapsedJavaFrameName,
                              CollapsedThreadHeader)

fun ideaAsyncProfilerMessage(@PropertyKey(resourceBundle = "messages.UltimateProfilerBundle") key: String, vararg params: Any): String =
  profilerMessage(key, *params)
