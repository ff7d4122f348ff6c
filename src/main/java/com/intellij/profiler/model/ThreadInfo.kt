package com.intellij.profiler.model

/** A thread of a profiled process: its native (OS or JVM) id, may be empty, and its name. */
sealed class ThreadInfo(val nativeId: String, val name: String) {
  override fun equals(other: Any?): Boolean =
    other is ThreadInfo && other.javaClass == javaClass && other.nativeId == nativeId && other.name == name

  override fun hashCode(): Int = nativeId.hashCode() * 31 + name.hashCode()

  override fun toString(): String = when {
    nativeId.isEmpty() -> name
    name.isEmpty() -> nativeId
    else -> "$name ($nativeId)"
  }
}

/** A JVM thread. */
class JVMThread(nativeId: String, name: String) : ThreadInfo(nativeId, name) {
  constructor(name: String) : this("", name)
}

/** A native thread. */
class NativeThread(nativeId: String, name: String) : ThreadInfo(nativeId, name) {
  companion object {
    fun fromId(id: String): NativeThread = NativeThread(id, "")
  }
}
