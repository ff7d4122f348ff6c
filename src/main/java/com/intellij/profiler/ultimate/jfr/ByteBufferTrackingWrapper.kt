/*
 * Adapts a ByteBuffer to DataInput for a JFR parser and counts every byte it consumes into a
 * progress step. Each fixed-size read goes through track, which checks the remaining bytes before
 * touching the buffer and adds the size to progress only after the read succeeds. readUTF reuses
 * DataInputStream's decoding on top of these reads, so its bytes are counted too.
 */
package com.intellij.profiler.ultimate.jfr

import java.io.DataInput
import java.io.DataInputStream
import java.io.EOFException
import java.nio.ByteBuffer

/** Reads a (mapped) [buffer] as [DataInput], reporting the bytes read to [progress]. */
class ByteBufferTrackingWrapper(val buffer: ByteBuffer, private val progress: ProgressTrackerStep) : DataInput {
  // Reading past the end is an EOFException, as JMC expects of a truncated recording
  private inline fun <T> track(bytes: Int, read: () -> T): T {
    // Checking first makes a short buffer throw EOFException rather than BufferUnderflowException,
    // and leaves the position where it was.
    if (buffer.remaining() < bytes) throw EOFException()
    return read().also { progress.addProgress(bytes.toLong()) }
  }

  override fun readFully(b: ByteArray) = readFully(b, 0, b.size)
  /**
   * The trailing let discards the ByteBuffer that get returns, so the override yields Unit.
   */
  override fun readFully(b: ByteArray, off: Int, len: Int) = track(len) { buffer.get(b, off, len) }.let { }
  /**
   * Skips at most what remains: skipping 100 with 30 left moves by 30, reports 30 and returns 30.
   */
  override fun skipBytes(n: Int): Int = minOf(n, buffer.remaining()).also { buffer.position(buffer.position() + it); progress.addProgress(it.toLong()) }
  override fun readBoolean(): Boolean = readByte().toInt() != 0
  override fun readByte(): Byte = track(1) { buffer.get() }
  /**
   * Masking widens the signed byte without sign extension, so byte -1 becomes 255.
   */
  override fun readUnsignedByte(): Int = readByte().toInt() and 0xFF
  override fun readShort(): Short = track(2) { buffer.getShort() }
  override fun readUnsignedShort(): Int = readShort().toInt() and 0xFFFF
  override fun readChar(): Char = track(2) { buffer.getChar() }
  override fun readInt(): Int = track(4) { buffer.getInt() }
  override fun readLong(): Long = track(8) { buffer.getLong() }
  override fun readFloat(): Float = track(4) { buffer.getFloat() }
  override fun readDouble(): Double = track(8) { buffer.getDouble() }
  override fun readLine(): String? = throw UnsupportedOperationException()
  override fun readUTF(): String = DataInputStream.readUTF(this)
}

fun ByteBuffer.withTracking(progress: ProgressTrackerStep) = ByteBufferTrackingWrapper(this, progress)
