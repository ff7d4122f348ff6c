/*
 * Wraps a JFR frame whose method name ends in "#inline", exposing the method name without that
 * marker. When the frame's class name also carries the marker, the frame line is mapped through
 * the map that storage returns for that class, to recover the real class, package and line. Every
 * derived string passes through the shared deduplicator's per-class caches, so equal values share
 * one instance. read is the entry point and returns null for frames without the marker. Each
 * getter falls back to the superclass value when no mapped package or class was set.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.profiler.ultimate.util.ArrayWrapper
import com.intellij.profiler.ultimate.util.Deduplicator
import org.openjdk.jmc.common.IMCFrame

class KotlinInlineJFRMethodCall(storage: SDEStorage, deduplicator: Deduplicator, frame: IMCFrame, argumentTypes: Array<String>?) :
  JFRMethodCall(frame, argumentTypes?.let { dedupe(deduplicator, it) }) {
  companion object {
    private const val INLINE_SUFFIX = "#inline"

    // Returns the cached instance equal to the value, caching the value itself on first sight; arrays are keyed by content
    private fun <T : Any> dedupe(deduplicator: Deduplicator, value: T): T {
      @Suppress("UNCHECKED_CAST")
      val cache = deduplicator.cacheByClass.getOrPut(value::class.java) { HashMap<T, T>() } as MutableMap<Any, Any?>
      return cache.getOrPut(if (value is IntArray || value is LongArray || value::class.java.isArray) ArrayWrapper(value) else value) { value } as T
    }

    fun read(storage: SDEStorage, deduplicator: Deduplicator, frame: IMCFrame, argumentTypes: Array<String>?) =
      if (isKotlinInline(frame)) KotlinInlineJFRMethodCall(storage, deduplicator, frame, argumentTypes) else null

    private fun isKotlinInline(frame: IMCFrame): Boolean {
      // A null method name counts as not inline.
      return frame.method.methodName?.endsWith(INLINE_SUFFIX) ?: false
    }
  }

  private val _methodName: String = dedupe(deduplicator,super.methodName.removeSuffix(INLINE_SUFFIX))
  private val _packageName: String?
  private val _className: String?
  private val _lineNumber: Int

  init {
    // Only a class name with the marker triggers mapping; otherwise the frame's own line is kept
    // and the names fall through to super.
    if (super.className.endsWith(INLINE_SUFFIX)) {
      val className = super.fullPackageName + "." + super.className.removeSuffix(INLINE_SUFFIX)
      val smap = storage.getSMAP(className)
      val mappedLine = smap?.mapLine(frame.frameLineNumber)
      if (mappedLine != null) {
        // E.g. "a/b/C" becomes "a.b.C", index 3, package "a.b", class "C"; with no dot the package
        // is empty and the whole name is the class.
        val fqn = mappedLine.className.replace('/', '.')
        val index = fqn.lastIndexOf('.')
        _packageName = dedupe(deduplicator, if (index > 0) fqn.substring(0, index) else "")
        _className = dedupe(deduplicator, if (index > 0) fqn.substring(index + 1) else fqn)
        _lineNumber = mappedLine.line
      }
      else {
        // Without a map or a mapped line, placeholders are used and the line is -1.
        _packageName = ""
        _className = "<Unknown>"
        _lineNumber = -1
      }
    }
    else {
      _packageName = null
      _className = null
      _lineNumber = frame.frameLineNumber
    }
  }

  override val fullPackageName get() = _packageName ?: super.fullPackageName

  override val className get() = _className ?: super.className

  override val methodName get() = _methodName

  override val lineNumber get() = _lineNumber
}
