// Stand-in for the IntelliJ Platform: Computable, ThrowableComputable, Condition
package com.intellij.openapi.util

fun interface Computable<T> {
  fun compute(): T
}

fun interface ThrowableComputable<T, E : Throwable> {
  @Throws(Throwable::class)
  fun compute(): T
}

fun interface Condition<T> {
  fun value(t: T): Boolean
}

