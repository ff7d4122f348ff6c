package com.intellij.profiler.ultimate.util

/** Caches of shared instances, one per value class: equal values read many times are kept once. */
class Deduplicator {
  val cacheByClass: MutableMap<Class<*>, MutableMap<*, *>> = HashMap()
}
