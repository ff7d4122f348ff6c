package com.intellij.profiler.model

import com.intellij.profiler.api.BaseCallStackElement

/**
 * A native frame: [library] (may be empty), [className] for C++ and Objective-C methods (may be empty), [methodName].
 * Read from "library!function", "Class::method(args)" or a plain function name ("-[Class method]" of Objective-C too).
 */
class NativeCall(val library: String, val className: String, val methodName: String) : BaseCallStackElement() {
  fun methodWithClassOrFunction(): String = if (className.isEmpty()) methodName else "$className::$methodName"

  override fun fullName(): String = if (library.isEmpty()) methodWithClassOrFunction() else "$library!${methodWithClassOrFunction()}"

  override fun equals(other: Any?): Boolean =
    other is NativeCall && other.library == library && other.className == className && other.methodName == methodName

  override fun hashCode(): Int = (library.hashCode() * 31 + className.hashCode()) * 31 + methodName.hashCode()

  companion object {
    fun isCPPCall(s: String): Boolean = s.contains("::")

    fun isObjCCall(s: String): Boolean = (s.startsWith("-[") || s.startsWith("+[")) && s.endsWith("]")

    fun read(s: String): NativeCall? {
      val text = s.trim()
      if (text.isEmpty()) return null
      val library = if (text.contains('!')) text.substringBefore('!') else ""
      val function = text.substringAfter('!')
      val withoutArgs = function.substringBefore('(')
      if (isCPPCall(withoutArgs) && !isObjCCall(function)) {
        return NativeCall(library, withoutArgs.substringBeforeLast("::"), withoutArgs.substringAfterLast("::") + function.drop(withoutArgs.length))
      }
      return NativeCall(library, "", function)
    }
  }
}

/** A frame that could not be read; [type] is the frame type of the profiler, if known. */
class CantBeParsedCall(val name: String, val type: String? = null) : BaseCallStackElement() {
  override fun fullName(): String = name

  override fun equals(other: Any?): Boolean = other is CantBeParsedCall && other.name == name && other.type == type

  override fun hashCode(): Int = name.hashCode()
}
