package com.intellij.profiler.ultimate.hprof.utils

import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.nio.file.Files
import java.nio.file.Path

/** Writes a file of ints from start to end. */
class WriteOnceFile(path: Path) : Closeable {
  private val output = DataOutputStream(BufferedOutputStream(Files.newOutputStream(path), 1 shl 16))

  fun putInt(value: Int) = output.writeInt(value)

  override fun close() = output.close()
}
