package com.intellij.profiler.ultimate.model

import com.intellij.profiler.api.BaseCallStackElement

/** A frame of Java code (a method, or a frame named by the profiler such as "[truncated]"). */
abstract class BaseJavaCall : BaseCallStackElement()

/** A Java frame known only by its name. */
class OtherJavaCall(val name: String) : BaseJavaCall() {
  override fun fullName(): String = name
  override fun equals(other: Any?): Boolean = other is OtherJavaCall && other.name == name
  override fun hashCode(): Int = name.hashCode()
}

/** A frame in JIT-compiled code at [address] (hex) whose method is not known yet. */
class UnknownMemoryJavaCall(val address: String) : BaseJavaCall() {
  override fun fullName(): String = "0x$address"
  override fun equals(other: Any?): Boolean = other is UnknownMemoryJavaCall && other.address == address
  override fun hashCode(): Int = address.hashCode()
}
