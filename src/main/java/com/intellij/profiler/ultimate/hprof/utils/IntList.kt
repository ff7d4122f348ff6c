package com.intellij.profiler.ultimate.hprof.utils

import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.nio.channels.FileChannel
import java.nio.file.OpenOption
import java.nio.file.Path

/** Fixed-size list of ints kept outside of the Java heap: in direct memory or in a memory-mapped file. */
abstract class IntList(protected val buffer: IntBuffer) : Closeable {
  fun limit(): Int = buffer.limit()
  operator fun get(index: Int): Int = buffer.get(index)
  fun put(index: Int, value: Int) {
    buffer.put(index, value)
  }

  override fun close() {}

  open class OffHeap(size: Int) : IntList(ByteBuffer.allocateDirect(size * Integer.BYTES).asIntBuffer())

  /** Keeps the values of an existing [path] unless the options truncate it. */
  class FileBuffer(size: Int, path: Path, vararg options: OpenOption)
    : IntList(FileChannel.open(path, *(if (options.isEmpty()) BBUtils.REUSE else options)).use {
    it.map(FileChannel.MapMode.READ_WRITE, 0, size.toLong() * Integer.BYTES).asIntBuffer()
  })
}
