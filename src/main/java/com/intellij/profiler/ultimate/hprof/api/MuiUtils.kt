/*
 * Builds element arrays for display from object ids or from array values, split into pages of
 * limit items each. Only a call with offset zero creates stubs. It loads the first chunk eagerly
 * through an indexed visitor, then appends one MuiPage for each further chunk. Each page's
 * producer calls the same function again at that chunk's offset, so these nested calls return a
 * plain slice. Every slot starts as MuiPage.EMPTY. Type collection simply gathers every visited
 * type into a list.
 */
@file:JvmName("MuiUtils")

package com.intellij.profiler.ultimate.hprof.api

import com.intellij.openapi.util.NlsSafe
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.hprof.api.visitors.ArrayLongIterator
import com.intellij.profiler.ultimate.hprof.api.visitors.MuiIndexedVisitor
import com.intellij.profiler.ultimate.hprof.api.visitors.MuiVisitor
import kotlin.math.min

fun <I : MuiInstance> MuiSnapshot<*, I>.collectObjects(objectIds: LongArray, limit: Int = -1, offset: Int = 0): Array<MuiElement> {
  // Example with 25 ids and limit 10: stubCount is 24 / 10 = 2 and count is min(12, 25) = 12, so
  // slots 0 to 9 hold instances and slots 10 and 11 hold pages for offset 10 (10 ids) and offset
  // 20 (5 ids).
  val stubCount = if (limit > 0 && offset == 0) (objectIds.size - 1) / limit else 0
  // A non-positive limit takes all ids, and for the page at offset 20 in the example the count is
  // min(10, 5) = 5.
  val count = if (limit > 0) min(limit + stubCount, objectIds.size - offset) else objectIds.size
  val objects = Array<MuiElement>(count) { MuiPage.EMPTY }

  class MyVisitor(private val objects: Array<MuiElement>) : MuiIndexedVisitor<I>() {
    override fun accept(index: Int, value: I): Boolean {
      objects[index] = value
      return true
    }
  }

  forEachInstance(ArrayLongIterator(objectIds, limit, offset), MyVisitor(objects))
  if (stubCount > 0) {
    // Remaining ids are represented by lazily loaded pages placed after the first chunk
    for (stub in 1..stubCount) {
      val nextOffset = limit * stub
      val remainedCount = min(limit, objectIds.size - nextOffset)
      objects[limit - 1 + stub] = MuiPage(remainedCount, getValueRangeStub(nextOffset, nextOffset + remainedCount - 1)) {
        collectObjects(objectIds, limit, nextOffset)
      }
    }
  }

  return objects
}

fun <I : MuiInstance> collectObjects(snapshot: MuiSnapshot<*, I>, objectIds: LongArray, limit: Int): Array<MuiElement> =
  snapshot.collectObjects(objectIds, limit)

fun <I : MuiInstance> MuiSnapshot<*, I>.collectArrayValues(instance: MuiArray, limit: Int = -1, offset: Int = 0): Array<MuiElement> {
  return collectFirstArrayValues(instance, limit, offset, instance.valueCount)
}

fun <I : MuiInstance> MuiSnapshot<*, I>.collectFirstArrayValues(instance: MuiArray, limit: Int = -1, offset: Int = 0, maxSize: Int = Int.MAX_VALUE): Array<MuiElement> {
  val size = min(maxSize, instance.valueCount)
  // Uses the same paging as collectObjects, but over at most maxSize values.
  val stubCount = if (limit > 0 && offset == 0) (size - 1) / limit else 0
  val actualSize = if (limit < 0) size else min(limit, size - offset)
  val array = Array<MuiElement>(actualSize + stubCount) { MuiPage.EMPTY }

  class MyVisitor(private val objects: Array<MuiElement>) : MuiIndexedVisitor<MuiValue<*>>() {
    override fun accept(index: Int, value: MuiValue<*>): Boolean {
      objects[index] = value
      return true
    }
  }

  instance.forEachArrayValue(actualSize, offset, MyVisitor(array))
  for (stub in 1..stubCount) {
    val nextOffset = limit * stub
    val remainedCount = min(limit, size - nextOffset)
    array[limit - 1 + stub] = MuiPage(remainedCount, getValueRangeStub(nextOffset, nextOffset + remainedCount - 1)) {
      collectArrayValues(instance, limit, nextOffset)
    }
  }

  return array
}

/**
 * The visitor returns true so that iteration continues over every type.
 */
fun <T : MuiType, I : MuiInstance> MuiSnapshot<T, I>.collectTypes(): List<MuiType> {
  val result = ArrayList<MuiType>(100)
  forEachType(object : MuiVisitor<T> {
    override fun accept(value: T): Boolean {
      result.add(value)
      return true
    }
  })

  return result
}

/**
 * Both bounds are inclusive indexes inserted into a localized message format.
 */
@NlsSafe
private fun getValueRangeStub(from: Int, to: Int): String = profilerMessage("hprof.stub.values").format(from, to)
