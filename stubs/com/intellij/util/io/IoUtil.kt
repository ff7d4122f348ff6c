// Stand-in for the IntelliJ Platform: com.intellij.util.io helpers (ByteBufferUtil, Path extensions)
package com.intellij.util.io

import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path

object ByteBufferUtil {
  /** Frees a direct or mapped buffer now instead of at GC (through sun.misc.Unsafe.invokeCleaner). */
  @JvmStatic
  fun cleanBuffer(buffer: ByteBuffer): Boolean {
    if (!buffer.isDirect) return true
    return try {
      val unsafeClass = Class.forName("sun.misc.Unsafe")
      val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
      unsafeClass.getMethod("invokeCleaner", ByteBuffer::class.java).invoke(unsafe, buffer)
      true
    }
    catch (e: Exception) {
      false
    }
  }
}

/** Deletes the file or the folder with everything in it; no error if it is not there. */
fun Path.delete() {
  if (Files.isDirectory(this)) toFile().deleteRecursively() else Files.deleteIfExists(this)
}
