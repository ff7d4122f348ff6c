package com.intellij.profiler.model

/** What a frame of a call tree becomes: itself or another frame ([Single]), or several frames ([ListOf], caller first). */
sealed class Transformation<out T>(val list: List<T>) {
  class Single<T>(val value: T) : Transformation<T>(listOf(value))
  class ListOf<T>(list: List<T>) : Transformation<T>(list)
}
