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
    require(strategy === HashingStrategy.identity<K>()) { "Only HashingStrategy.identity() is supported" }
    return java.util.IdentityHashMap()
  }
  @JvmStatic fun <K, V> createSmallMemoryFootprintMap(): MutableMap<K, V> = HashMap()
  @JvmStatic fun <K, V> createSmallMemoryFootprintMap(expected: Int): MutableMap<K, V> = HashMap(expected)
  @JvmStatic fun <K, V> createConcurrentWeakMap(): MutableMap<K, V> = java.util.Collections.synchronizedMap(java.util.WeakHashMap())
}

/** A thread-safe list. */
interface ConcurrentList<E> : MutableList<E> {
  fun addIfAbsent(e: E): Boolean
}

private class LockFreeCopyOnWriteArrayList<E> : CopyOnWriteArrayList<E>(), ConcurrentList<E>

object ContainerUtil {
  @JvmStatic fun <T> createConcurrentList(): ConcurrentList<T> = LockFreeCopyOnWriteArrayList()
  @JvmStatic fun <K, V> createConcurrentWeakMap(): MutableMap<K, V> = CollectionFactory.createConcurrentWeakMap()
  @JvmStatic fun <T> filter(collection: Collection<T>, condition: (T) -> Boolean): MutableList<T> = collection.filterTo(ArrayList(), condition)
  @JvmStatic fun <T> filter(array: Array<T>, condition: (T) -> Boolean): List<T> = array.filter(condition)
  @JvmStatic fun <T, R> map(collection: Collection<T>, mapping: (T) -> R): List<R> = collection.map(mapping)
  @JvmStatic fun <T, R> mapNotNull(collection: Collection<T>, mapping: (T) -> R?): List<R> = collection.mapNotNull(mapping)
  @JvmStatic fun <T> find(collection: Iterable<T>, condition: (T) -> Boolean): T? = collection.firstOrNull(condition)
  @JvmStatic fun <T> addIfNotNull(result: MutableCollection<in T>, element: T?) { if (element != null) result.add(element) }
  @JvmStatic fun <T> emptyList(): List<T> = kotlin.collections.emptyList()
  @JvmStatic fun <T> sorted(list: Collection<T>, comparator: Comparator<in T>): List<T> = list.sortedWith(comparator)
  @JvmStatic fun isEmpty(collection: Collection<*>?): Boolean = collection.isNullOrEmpty()
}

@JvmName("addIfNotNullTo") fun <T> MutableCollection<T>.addIfNotNull(element: T?) { if (element != null) add(element) }
fun <T> addIfNotNull(result: MutableCollection<in T>, element: T?) { if (element != null) result.add(element) }
fun <T> Optional<T>.orNull(): T? = orElse(null)

/** Returns one shared instance of each equal value. */
interface Interner<T : Any> {
  fun intern(name: T): T
  fun clear()
  val values: Set<T>

  companion object {
    @JvmStatic fun createStringInterner(): Interner<String> = HashSetInterner()
  }
}

open class HashSetInterner<T : Any> : Interner<T> {
  private val map = ConcurrentHashMap<T, T>()
  override fun intern(name: T): T = map.putIfAbsent(name, name) ?: name
  override fun clear() = map.clear()
  override val values: Set<T> get() = map.keys
}

/** A lazy iterable with a fluent API. */
open class JBIterable<E> protected constructor(private val source: Iterable<E>) : Iterable<E> {
  override fun iterator(): Iterator<E> = source.iterator()

  fun filter(condition: (E) -> Boolean): JBIterable<E> = from(asSequence().filter(condition).asIterable())
  fun <T> filter(type: Class<T>): JBIterable<T> = from(asSequence().filterIsInstance(type).asIterable())
  fun <T> map(mapping: (E) -> T): JBIterable<T> = from(asSequence().map(mapping).asIterable())
  fun <T> flatMap(mapping: (E) -> Iterable<T>): JBIterable<T> = from(asSequence().flatMap { mapping(it).asSequence() }.asIterable())
  fun take(count: Int): JBIterable<E> = from(asSequence().take(count).asIterable())
  fun skip(count: Int): JBIterable<E> = from(asSequence().drop(count).asIterable())
  fun append(other: Iterable<E>): JBIterable<E> = from((asSequence() + other.asSequence()).asIterable())
  fun reversed(): JBIterable<E> = from(toList().asReversed())
  fun toList(): List<E> = source.toList()
  fun first(): E? = source.firstOrNull()
  fun last(): E? = source.lastOrNull()
  fun size(): Int = source.count()
  val isEmpty: Boolean get() = !iterator().hasNext()
  fun isNotEmpty(): Boolean = !isEmpty

  companion object {
    @JvmStatic fun <E> from(iterable: Iterable<E>?): JBIterable<E> = iterable as? JBIterable<E> ?: JBIterable(iterable ?: kotlin.collections.emptyList())
    @JvmStatic fun <E> of(vararg elements: E): JBIterable<E> = JBIterable(elements.toList())
    @JvmStatic fun <E> empty(): JBIterable<E> = JBIterable(kotlin.collections.emptyList())
    /** [first], then [generator] applied to the previous element, until null. */
    @JvmStatic fun <E : Any> generate(first: E?, generator: (E) -> E?): JBIterable<E> = JBIterable(generateSequence(first, generator).asIterable())
  }
}
