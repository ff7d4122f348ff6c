package com.intellij.profiler.ultimate.async

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.profiler.CollapsedDumpParser
import com.intellij.profiler.DummyCallTreeBuilder
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.JVMThread
import com.intellij.profiler.model.NativeCall
import com.intellij.profiler.ultimate.model.JavaCachingStackElementReader

fun createCollapsedParser(project: Project?): CollapsedDumpParser<BaseCallStackElement> {
  val reader = JavaCachingStackElementReader.getOrCreate(project)
  return CollapsedDumpParser(
    DummyCallTreeBuilder(),
    ::parseAsyncProfilerThread,
    { frame ->
      val clean = frame.substringBeforeLast("_[")
      when {
        NativeCall.isCPPCall(clean) || NativeCall.isObjCCall(clean) -> reader.parseNativeCall(clean)
        isLinuxLib(clean) -> reader.parseNativeCall(clean)
        isJvmMethod(clean) -> reader.parseJavaCall(clean)
        else -> reader.parseNativeCall(clean)
      }
    }
  ) { it.startsWith('[') && it.endsWith(']') && it != "[unknown]" }
}

private fun isJvmMethod(str: String) = (str.contains('/') || str.contains('.')) && StringUtil.isJavaIdentifierStart(str.first())

private fun isLinuxLib(str: String) = str.startsWith("/")

internal fun parseAsyncProfilerThread(string: String): JVMThread {
  val nameNoBrackets = string.drop(1).dropLast(1)
  if (nameNoBrackets.startsWith("tid=")) {
    return JVMThread("id=" + nameNoBrackets.substring("tid=".length))
  }
  else {
    val nativeId = nameNoBrackets.substringAfterLast(" tid=", "")
    if (nativeId == "") {
      return JVMThread(nameNoBrackets)
    }
    else {
      val name = nameNoBrackets.substring(0, nameNoBrackets.length - nativeId.length - " tid=".length)
      return JVMThread(nativeId, name)
    }
  }
}
