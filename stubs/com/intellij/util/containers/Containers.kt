// Stand-in for the IntelliJ Platform: com.intellij.util.containers (ContainerUtil, CollectionFactory, HashingStrategy, Interner, JBIterable, ...)
package com.intellij.util.containers

import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

fun interface Convertor<Src, Dst> {
  fun convert(o: Src): Dst
}

interface HashingStrategy<T> {
  fun hashCode(o: T?): Int
  fun equals(o1: T?, o2: T?): Boolean

  companion object {
    private val IDENTITY = object : HashingStrategy<Any?> {
      override fun hashCode(o: Any?) = System.identityHashCode(o)
      override fun equals(o1: Any?, o2: Any?) = o1 === o2
    }

    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T> identity(): HashingStrategy<T> = IDENTITY as HashingStrategy<T>
  }
}

object CollectionFactory {
  /** The identity strategy is the only one used: an IdentityHashMap. */
  @JvmStatic fun <K, V> createCustomHashingStrategyMap(strategy: HashingStrategy<in K>): MutableMap<K, V> {
    // Any strategy other than identity() throws here and identity always gives an IdentityHashMap,
    // whereas the platform's factory builds a map for any hashing strategy.
    require(strategy === HashingStrategy.identity<K>()) { "Only HashingStrategy.identity() is supported" }
    return java.util.IdentityHashMap()
  }
  @JvmStatic fun <K, V> createSmallMemoryFootprintMap(): MutableMap<K, V> = HashMap()
}

/** A thread-safe list. */
interface ConcurrentList<E> : MutableList<E>

private class LockFreeCopyOnWriteArrayList<E> : CopyOnWriteArrayList<E>(), ConcurrentList<E>

object ContainerUtil {
  @JvmStatic fun <T> createConcurrentList(): ConcurrentList<T> = LockFreeCopyOnWriteArrayList()
  @JvmStatic fun <T> filter(collection: Collection<T>, condition: (T) -> Boolean): MutableList<T> = collection.filterTo(ArrayList(), condition)
}

fun <T> addIfNotNull(result: MutableCollection<in T>, element: T?) { if (element != null) result.add(element) }
fun <T> Optional<T>.orNull(): T? = orElse(null)

/** Returns one shared instance of each equal value. */
interface Interner<T : Any> {
  fun intern(name: T): T

  companion object {
    @JvmStatic fun createStringInterner(): Interner<String> = HashSetInterner()
  }
}

open class HashSetInterner<T : Any> : Interner<T> {
  private val map = ConcurrentHashMap<T, T>()
  override fun intern(name: T): T = map.putIfAbsent(name, name) ?: name
}

/** A lazy iterable with a fluent API. */
open class JBIterable<E> protected constructor(private val source: Iterable<E>) : Iterable<E> {
  override fun iterator(): Iterator<E> = source.iterator()
  fun reversed(): JBIterable<E> = from(toList().asReversed())
  fun toList(): List<E> = source.toList()

  companion object {
    @JvmStatic fun <E> from(iterable: Iterable<E>?): JBIterable<E> = iterable as? JBIterable<E> ?: JBIterable(iterable ?: kotlin.collections.emptyList())
    /** [first], then [generator] applied to the previous element, until null. */
    @JvmStatic fun <E : Any> generate(first: E?, generator: (E) -> E?): JBIterable<E> = JBIterable(generateSequence(first, generator).asIterable())
  }
}
