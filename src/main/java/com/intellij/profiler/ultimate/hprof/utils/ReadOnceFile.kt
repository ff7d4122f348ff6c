/*
 * Reads big-endian ints one after another through a 64 KiB buffer; remaining counts the bytes not
 * yet read, so callers can loop while remaining() is above zero.
 */
package com.intellij.profiler.ultimate.hprof.utils

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.nio.file.Files
import java.nio.file.Path

/** Reads a file of ints from start to end. */
class ReadOnceFile(path: Path) : Closeable {
  private var remaining = Files.size(path)
  private val input = DataInputStream(BufferedInputStream(Files.newInputStream(path), 1 shl 16))

  val int: Int
    get() {
      // Lowered before the read, so on a file whose length is not a multiple of four it goes below
      // zero as readInt throws EOFException.
      remaining -= Integer.BYTES
      return input.readInt()
    }

  fun remaining(): Long = remaining

  override fun close() = input.close()
}
