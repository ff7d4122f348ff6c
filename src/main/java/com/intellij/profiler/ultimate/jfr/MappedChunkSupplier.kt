package com.intellij.profiler.ultimate.jfr

import java.nio.channels.FileChannel
import org.openjdk.jmc.flightrecorder.internal.IChunkSupplier
import org.openjdk.jmc.flightrecorder.internal.InvalidJfrFileException
import org.openjdk.jmc.flightrecorder.internal.parser.Chunk

/** Hands out the chunks of a mapped file one after another; files larger than one mapping are mapped from each chunk's start. */
internal class MappedChunkSupplier(private val size: Long,
                                   private val singleBuffer: ByteBufferTrackingWrapper?,
                                   private val fileChannel: FileChannel,
                                   private val maxBufferSize: Long,
                                   private val progressTracker: ReadingJfrProgressStep,
                                   private val byteBuffers: MutableList<ByteBufferTrackingWrapper>) : IChunkSupplier {
  private var position = 0L // start of the next chunk in the file, for files mapped in parts
  private var current: ByteBufferTrackingWrapper? = null

  override fun getNextChunk(reusableBuffer: ByteArray): Chunk? {
    // With a single buffer, the whole file is one mapping and position is never used.
    val input = singleBuffer ?: run {
      // The last mapping's read position marks where its chunks ended. For example, a mapping from
      // 0 read to 1000 makes the next mapping start at 1000.
      current?.let { position += it.buffer.position() }
      // Reaching the file's end means there are no more chunks.
      if (position >= size) return null
      // Each mapping is at most maxBufferSize bytes, and every mapping is kept in byteBuffers.
      fileChannel.map(FileChannel.MapMode.READ_ONLY, position, minOf(maxBufferSize, size - position))
        .withTracking(progressTracker).also { byteBuffers.add(it); current = it }
    }
    // Fewer than four bytes left ends the file quietly, without an error.
    if (input.buffer.remaining() < MAGIC.size) return null
    // Any other chunk start is not a JFR chunk and throws.
    for (b in MAGIC) if (input.readByte() != b) throw InvalidJfrFileException()
    return Chunk(input, MAGIC.size, reusableBuffer)
  }

  private companion object {
    val MAGIC = byteArrayOf('F'.code.toByte(), 'L'.code.toByte(), 'R'.code.toByte(), 0)
  }
}
