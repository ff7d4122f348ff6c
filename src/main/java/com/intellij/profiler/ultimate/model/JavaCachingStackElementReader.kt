/*
 * Parses frame text from several profiler formats into call-stack elements and interns both the
 * elements and their strings, so a frame read many times is one object. parseDTraceStackElement
 * chooses among address, native and Java frames. parseJavaCall splits a name into package, class,
 * method and arguments, and falls back to parseNativeCall when no class can be found. One instance
 * is shared per project as a service, or a new one is made when there is no project.
 */
package com.intellij.profiler.ultimate.model

import com.intellij.openapi.project.Project
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CantBeParsedCall
import com.intellij.profiler.model.NativeCall
import com.intellij.util.containers.Interner
import java.util.concurrent.ConcurrentHashMap
import org.openjdk.jmc.common.IMCFrame

/** Reads frames from text and shares equal frames and strings, so big trees hold one instance of each. */
class JavaCachingStackElementReader {
  val stringsInterner: Interner<String> = Interner.createStringInterner()
  private val elements = ConcurrentHashMap<BaseCallStackElement, BaseCallStackElement>()

  @Suppress("UNCHECKED_CAST")
  fun <T : BaseCallStackElement> intern(element: T): T = elements.putIfAbsent(element, element) as T? ?: element

  /**
   * The interner is guarded by locking on it, so strings can be interned from several threads.
   */
  private fun str(s: String) = synchronized(stringsInterner) { stringsInterner.intern(s) }

  /**
   * Kernel frames are kept as unparsed text, and other text that NativeCall.read cannot parse also
   * becomes a CantBeParsedCall.
   */
  fun parseNativeCall(text: String, type: String? = null): BaseCallStackElement = intern(
    if (type == IMCFrame.Type.KERNEL.toString()) CantBeParsedCall(str(text), type)
    else NativeCall.read(text)?.let { NativeCall(str(it.library), str(it.className), str(it.methodName)) } ?: CantBeParsedCall(str(text), type))

  /** "pkg/Class.method", "pkg.Class.method" or "pkg.Class.method(args)"; other text becomes a native frame. */
  fun parseJavaCall(text: String): BaseCallStackElement {
    // A parenthesis at index 0 is not taken as the start of arguments.
    val args = text.indexOf('(').takeIf { it > 0 }
    val name = (if (args != null) text.substring(0, args) else text).replace('/', '.')
    val methodStart = name.lastIndexOf('.')
    // No dot after index 0 means no class, so "malloc" or ".x" goes to parseNativeCall with the
    // original text.
    if (methodStart <= 0) return parseNativeCall(text)
    // For "java/util/HashMap.get(Object)", name is "java.util.HashMap.get", so fqn is
    // "java.util.HashMap", the package "java.util", the class "HashMap" and the method "get";
    // "Foo.bar" gives an empty package.
    val fqn = name.substring(0, methodStart)
    val pkgEnd = fqn.lastIndexOf('.')
    // Empty parentheses give null argument types, not an empty array, and "(int, long)" gives
    // ["int", "long"].
    val argumentTypes = args?.let { text.substring(it + 1).substringBefore(')') }?.takeIf { it.isNotBlank() }
      ?.split(',')?.map { str(it.trim()) }?.toTypedArray()
    return intern(JavaMethodCall(str(if (pkgEnd > 0) fqn.substring(0, pkgEnd) else ""), str(fqn.substring(pkgEnd + 1)),
                                 str(name.substring(methodStart + 1)), argumentTypes = argumentTypes))
  }

  /** A DTrace frame: "0x..." addresses in JIT-compiled code, Java methods, or native functions ("lib`function+0x12"). */
  fun parseDTraceStackElement(id: String): BaseCallStackElement {
    val text = id.trim()
    return when {
      // The address is stored without its 0x prefix, and fullName adds the prefix back.
      text.startsWith("0x") -> intern(UnknownMemoryJavaCall(text.removePrefix("0x")))
      // "lib`function+0x12" becomes "lib!function" before native parsing; the offset after '+' is
      // dropped.
      text.contains('`') -> parseNativeCall(text.substringAfter('`').substringBefore('+').let { "${text.substringBefore('`')}!$it" })
      else -> parseJavaCall(text)
    }
  }

  companion object {
    fun getInstance(project: Project): JavaCachingStackElementReader = project.getService(JavaCachingStackElementReader::class.java)

    /**
     * Without a project each call makes a new reader, so nothing is shared between such calls.
     */
    fun getOrCreate(project: Project?): JavaCachingStackElementReader = project?.let(::getInstance) ?: JavaCachingStackElementReader()
  }
}
