// Stand-in for the IntelliJ Platform: Query (results of a search)
package com.intellij.util

import java.util.function.Predicate

interface Query<T> : Iterable<T> {
  fun findAll(): Collection<T>
  fun anyMatch(predicate: Predicate<in T>): Boolean = findAll().any { predicate.test(it) }
  override fun iterator(): Iterator<T> = findAll().iterator()

  companion object {
    @JvmStatic fun <T> of(items: Collection<T>): Query<T> = object : Query<T> { override fun findAll() = items }
  }
}
