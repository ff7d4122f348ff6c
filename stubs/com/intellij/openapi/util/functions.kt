// Stand-in for the IntelliJ Platform: small functional interfaces and holders (Computable, Condition, Ref, Pair, ...)
package com.intellij.openapi.util

fun interface Computable<T> {
  fun compute(): T
}

fun interface ThrowableComputable<T, E : Throwable> {
  @Throws(Throwable::class)
  fun compute(): T
}

fun interface ThrowableRunnable<E : Throwable> {
  @Throws(Throwable::class)
  fun run()
}

fun interface Condition<T> {
  fun value(t: T): Boolean
}

object Conditions {
}

fun interface Getter<T> {
  fun get(): T
}

class Ref<T>(private var value: T? = null) {
  fun get(): T? = value
  fun set(value: T?) { this.value = value }
  override fun toString() = value.toString()

  companion object {
    @JvmStatic fun <T> create(value: T? = null): Ref<T> = Ref(value)
  }
}

open class Pair<A, B>(@JvmField val first: A, @JvmField val second: B) {
  fun getFirst(): A = first
  fun getSecond(): B = second
  override fun equals(other: Any?) = other is Pair<*, *> && first == other.first && second == other.second
  override fun hashCode() = 31 * (first?.hashCode() ?: 0) + (second?.hashCode() ?: 0)
  override fun toString() = "<$first,$second>"

  companion object {
    @JvmStatic fun <A, B> create(first: A, second: B): Pair<A, B> = Pair(first, second)
    @JvmStatic fun <A, B> pair(first: A, second: B): Pair<A, B> = Pair(first, second)
    @JvmStatic fun <A> getFirst(pair: Pair<A, *>?): A? = pair?.first
    @JvmStatic fun <B> getSecond(pair: Pair<*, B>?): B? = pair?.second
  }
}

class Couple<T>(first: T, second: T) : Pair<T, T>(first, second) {
  companion object {
    @JvmStatic fun <T> of(first: T, second: T): Couple<T> = Couple(first, second)
  }
}

abstract class NotNullLazyValue<T : Any> {
  private val lazyValue by kotlin.lazy { compute() }
  protected abstract fun compute(): T
  open val value: T get() = lazyValue

  companion object {
    @JvmStatic fun <T : Any> lazy(supplier: () -> T): NotNullLazyValue<T> = object : NotNullLazyValue<T>() { override fun compute() = supplier() }
  }
}
