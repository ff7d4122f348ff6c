/*
 * Numbers each class, instance and array record in file order with a remap id from 0 to count - 1.
 * For each one it keeps the object id, record position, record size, class id and array length in
 * parallel lists. After the pass, postVisit sizes the shallow and retained arrays, which other
 * code fills through the setters. Objects are built on demand: getObjectByIndex rereads the record
 * header through one lazily opened channel and picks HprofRecord or HprofArray by the HPROF record
 * tag. Class ids come from dump.classes, so the class pass must come first.
 */
package com.intellij.profiler.ultimate.hprof.visitors

import com.intellij.diagnostic.hprof.parser.HProfVisitor
import com.intellij.diagnostic.hprof.parser.InstanceFieldEntry
import com.intellij.diagnostic.hprof.parser.StaticFieldEntry
import com.intellij.diagnostic.hprof.parser.Type
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.profiler.ultimate.hprof.impl.HprofArray
import com.intellij.profiler.ultimate.hprof.impl.HprofDump
import com.intellij.profiler.ultimate.hprof.impl.HprofObject
import com.intellij.profiler.ultimate.hprof.impl.HprofRecord
import it.unimi.dsi.fastutil.ints.IntArrayList
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.LongArrayList
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path

/**
 * Index of the objects of a dump: numbers them 0 until count in the order of the file (the "remap id") and keeps
 * where each record is, its class, array length, shallow and retained size. Objects are read back from the file on demand.
 */
class IndexFileVisitor(private val folder: Path, private val indicator: ProgressIndicator?, private val dump: HprofDump)
  : HProfVisitor(), Closeable {
  /**
   * Parallel lists: index i of each list belongs to the same object, and all are appended together
   * in add.
   */
  private val ids = LongArrayList()
  private val positions = LongArrayList()
  private val sizes = LongArrayList()
  private val classIds = LongArrayList()
  private val lengths = IntArrayList()
  /**
   * The default of -1 makes unknown ids map to -1, which getObjectByIndex treats as absent.
   */
  private val remap = Long2IntOpenHashMap().apply { defaultReturnValue(-1) }
  /**
   * Empty until postVisit, so reading or setting sizes before the pass ends throws.
   */
  private var shallow = LongArray(0)
  private var retained = LongArray(0)
  private var channel: FileChannel? = null
  var isRetainedSizeCalculated = false
  var idSize = 8
    private set
  val count: Int get() = ids.size

  /**
   * The new index is ids.size before the append, so the first object gets 0; parser.position and
   * recordSize describe the record being visited.
   */
  private fun add(id: Long, classId: Long, length: Int) {
    remap.put(id, ids.size)
    ids.add(id)
    positions.add(parser.position)
    sizes.add(parser.recordSize)
    classIds.add(classId)
    lengths.add(length)
  }

  override fun preVisit() {
    idSize = parser.idSize
  }

  override fun postVisit() {
    // Allocated only here, because count is known only once the whole file has been visited.
    shallow = LongArray(count)
    retained = LongArray(count)
  }

  override fun visitClassDump(classId: Long, stackTraceSerialNumber: Long, superClassId: Long, classloaderClassId: Long, instanceSize: Long,
                              staticFields: Array<StaticFieldEntry>, instanceFields: Array<InstanceFieldEntry>) =
    add(classId, dump.classes.idOfClassClass, 0)

  override fun visitInstanceDump(objectId: Long, stackTraceSerialNumber: Long, classObjectId: Long, bytes: ByteBuffer) =
    add(objectId, classObjectId, 0)

  override fun visitObjectArrayDump(arrayObjectId: Long, stackTraceSerialNumber: Long, arrayClassObjectId: Long, objects: LongArray) =
    add(arrayObjectId, arrayClassObjectId, objects.size)

  override fun visitPrimitiveArrayDump(arrayObjectId: Long, stackTraceSerialNumber: Long, numberOfElements: Long, elementType: Type) =
    add(arrayObjectId, dump.classes.arrayClassOf(elementType), numberOfElements.toInt())

  fun getRemapId(id: Long): Int = remap.get(id)
  fun getObjectId(index: Int): Long = ids.getLong(index)
  fun getClassId(index: Int): Long = classIds.getLong(index)
  fun getLength(index: Int): Int = lengths.getInt(index)
  fun getShallowSize(index: Int): Long = shallow[index]
  fun setShallowSize(index: Int, size: Long) {
    shallow[index] = size
  }
  fun getRetainedSize(index: Int): Long = retained[index]
  fun setRetainedSize(index: Int, size: Long) {
    retained[index] = size
  }

  /** Reads [size] bytes of the dump at [position]. */
  @Synchronized
  fun read(position: Long, size: Int): ByteBuffer {
    // The channel is opened on the first read and reused; @Synchronized keeps the lazy open, the
    // reads and close from overlapping.
    val ch = channel ?: FileChannel.open(dump.path).also { channel = it }
    val buffer = ByteBuffer.allocate(size)
    // Positional reads may return fewer bytes than asked, so this loops until the buffer is full
    // or the end of the file is reached; flip then limits the buffer to the bytes actually read.
    while (buffer.hasRemaining() && ch.read(buffer, position + buffer.position()) >= 0) Unit
    return buffer.flip()
  }

  fun getObjectById(id: Long): HprofObject? = getObjectByIndex(getRemapId(id))

  fun getObjectByIndex(index: Int): HprofObject? {
    if (index < 0 || index >= count) return null
    val position = positions.getLong(index)
    // Reads at most 2 * idSize + 10 bytes, enough for the tag and, in a primitive array, the
    // element type at offset idSize + 9; with 8-byte ids that is 26 bytes.
    val header = read(position, minOf(sizes.getLong(index), 2L * idSize + 10).toInt())
    val id = ids.getLong(index)
    val classId = classIds.getLong(index)
    val length = lengths.getInt(index)
    return when (header.get(0).toInt()) {
      // Tag 0x20 is a class dump, whose fields are the class's static fields, built lazily.
      0x20 -> HprofRecord(dump, index, id, classId, position) { dump.classes.getOrCreate(id).staticMuiFields() }
      0x21 -> HprofRecord(dump, index, id, classId, position) {
        // The fields of an instance start after the tag, object id, 4-byte stack serial, class id
        // and 4-byte length; with 8-byte ids that is 25 bytes in.
        val start = 1L + 2 * idSize + 8
        dump.classes.getOrCreate(classId).instanceMuiFields(read(position + start, (sizes.getLong(index) - start).toInt()))
      }
      // Elements of an object array start after the tag, id, serial, count and array class id, at
      // 2 * idSize + 9.
      0x22 -> HprofArray(dump, index, id, classId, position, Type.OBJECT, length, position + 2L * idSize + 9)
      // The element type byte sits after the tag, id, serial and count, and the values start right
      // after it at idSize + 10.
      0x23 -> HprofArray(dump, index, id, classId, position, Type.getType(header.get(idSize + 9).toInt()), length, position + idSize + 10)
      else -> null
    }
  }

  /**
   * Records with an unknown tag are skipped; the walk stops as soon as block returns false.
   */
  fun forEachObject(block: (HprofObject) -> Boolean) {
    for (i in 0 until count) {
      if (!block(getObjectByIndex(i) ?: continue)) return
    }
  }

  /**
   * Unlike the other overloads, an id with no object is passed to block as null instead of being
   * skipped.
   */
  fun forEachObject(ids: LongIterator, block: (HprofObject?) -> Boolean) {
    while (ids.hasNext()) {
      if (!block(getObjectById(ids.nextLong()))) return
    }
  }

  fun forEachObject(classId: Long, block: (HprofObject) -> Boolean) {
    for (i in 0 until count) {
      // Because of the short circuit, only objects of classId are read from the file; those that
      // build as null are skipped.
      if (classIds.getLong(i) == classId && !block(getObjectByIndex(i) ?: continue)) return
    }
  }

  fun <T> mapObjectsOfClass(classId: Long, block: (HprofObject) -> T): List<T> {
    val result = ArrayList<T>()
    forEachObject(classId) { result += block(it); true }
    return result
  }

  /** Calls [block] (index, record position, record size, class id, color, retained size) for each object until it returns false. */
  fun forEachRecordIndexed(block: (Int, Long, Long, Long, Int, Long) -> Boolean) {
    for (i in 0 until count) {
      if (!block(i, positions.getLong(i), sizes.getLong(i), classIds.getLong(i), 0, retained[i])) return
    }
  }

  /**
   * Closes the channel first, then deletes each entry directly in folder; a subdirectory that is
   * not empty would make deleteIfExists throw.
   */
  fun deleteFiles() {
    close()
    Files.newDirectoryStream(folder).use { files -> files.forEach { Files.deleteIfExists(it) } }
  }

  @Synchronized
  override fun close() {
    channel?.close()
    channel = null
  }
}
