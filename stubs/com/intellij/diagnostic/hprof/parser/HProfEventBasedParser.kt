// Stand-in for the IntelliJ Platform: HPROF event-based parser (com.intellij.diagnostic.hprof), reads HPROF 1.0.1/1.0.2
package com.intellij.diagnostic.hprof.parser

import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

class HProfEventBasedParser(private val channel: FileChannel) : Closeable {
  var idSize = 8
    private set
  /** File offset of the record being visited; [recordSize] is its length so far (all of it inside visit calls). */
  var position = 0L
    private set
  val fileSize: Long = channel.size()
  private var buf: ByteBuffer = ByteBuffer.allocate(1 shl 20).limit(0)
  private var bufStart = 0L
  val offset: Long get() = bufStart + buf.position()
  val recordSize: Long get() = offset - position

  fun accept(visitor: HProfVisitor, description: String?) {
    seek(0)
    val header = StringBuilder()
    while (true) {
      val c = u1()
      if (c == 0) break
      header.append(c.toChar())
      require(header.length <= 32) { "Invalid format. Got: $header" }
    }
    require(header.startsWith("JAVA PROFILE 1.0")) { "Invalid format. Got: $header" }
    idSize = u4()
    require(idSize == 4 || idSize == 8) { "Invalid identifier size $idSize" }
    long()
    visitor.parser = this
    visitor.preVisit()
    while (offset < fileSize) {
      position = offset
      val tag = u1()
      u4()
      val length = u4L()
      val end = offset + length
      when (tag) {
        0x01 -> visitor.visitStringInUTF8(id(), String(bytes((length - idSize).toInt()), Charsets.UTF_8))
        0x02 -> visitor.visitLoadClass(u4L(), id(), u4L(), id())
        0x04 -> visitor.visitStackFrame(id(), id(), id(), id(), u4L(), u4())
        0x05 -> {
          val serial = u4L(); val thread = u4L(); val n = u4()
          visitor.visitStackTrace(serial, thread, n, LongArray(n) { id() })
        }
        0x0C, 0x1C -> heapDump(visitor, end)
      }
      skip(end - offset)
    }
    visitor.postVisit()
  }

  private fun heapDump(visitor: HProfVisitor, end: Long) {
    while (offset < end) {
      position = offset
      when (val tag = u1()) {
        0xFF -> visitor.visitRootUnknown(id())
        0x01 -> visitor.visitRootGlobalJNI(id(), id())
        0x02 -> visitor.visitRootLocalJNI(id(), u4L(), u4L())
        0x03 -> visitor.visitRootJavaFrame(id(), u4L(), u4L())
        0x04 -> visitor.visitRootNativeStack(id(), u4L())
        0x05 -> visitor.visitRootStickyClass(id())
        0x06 -> visitor.visitRootThreadBlock(id(), u4L())
        0x07 -> visitor.visitRootMonitorUsed(id())
        0x08 -> visitor.visitRootThreadObject(id(), u4L(), u4L())
        0x20 -> {
          val id = id(); val stack = u4L(); val sup = id(); val loader = id()
          repeat(4) { id() }
          val size = u4L()
          repeat(u2()) { u2(); value(Type.getType(u1())) }
          val statics = Array(u2()) { val name = id(); val type = Type.getType(u1()); StaticFieldEntry(name, type, value(type)) }
          val fields = Array(u2()) { InstanceFieldEntry(id(), Type.getType(u1())) }
          visitor.visitClassDump(id, stack, sup, loader, size, statics, fields)
        }
        0x21 -> {
          val id = id(); val stack = u4L(); val cls = id(); val n = u4()
          ensure(n)
          val bytes = buf.slice(buf.position(), n)
          buf.position(buf.position() + n)
          visitor.visitInstanceDump(id, stack, cls, bytes)
        }
        0x22 -> {
          val id = id(); val stack = u4L(); val n = u4(); val cls = id()
          visitor.visitObjectArrayDump(id, stack, cls, LongArray(n) { id() })
        }
        0x23 -> {
          val id = id(); val stack = u4L(); val n = u4L(); val type = Type.getType(u1())
          skip(n * type.size)
          visitor.visitPrimitiveArrayDump(id, stack, n, type)
        }
        else -> throw IllegalStateException("Unknown heap dump record $tag at $position")
      }
    }
  }

  private fun value(type: Type): Long = when (type.getSize(idSize)) {
    1 -> u1().toLong()
    2 -> u2().toLong()
    4 -> u4().toLong()
    else -> long()
  }

  private fun seek(pos: Long) {
    bufStart = pos
    buf.clear().limit(0)
  }

  private fun ensure(n: Int) {
    if (buf.remaining() >= n) return
    bufStart += buf.position()
    if (n > buf.capacity()) buf = ByteBuffer.allocate(n).put(buf) else buf.compact()
    while (buf.position() < n) {
      if (channel.read(buf, bufStart + buf.position()) < 0) throw java.io.EOFException("Unexpected end of HPROF file at ${bufStart + buf.position()}")
    }
    buf.flip()
  }

  private fun skip(n: Long) {
    if (n <= buf.remaining()) buf.position(buf.position() + n.toInt()) else seek(offset + n)
  }

  private fun u1(): Int { ensure(1); return buf.get().toInt() and 0xFF }
  private fun u2(): Int { ensure(2); return buf.getShort().toInt() and 0xFFFF }
  private fun u4(): Int { ensure(4); return buf.getInt() }
  private fun u4L(): Long = u4().toLong() and 0xFFFFFFFFL
  private fun long(): Long { ensure(8); return buf.getLong() }
  private fun id(): Long = if (idSize == 4) u4L() else long()
  private fun bytes(n: Int): ByteArray { ensure(n); return ByteArray(n).also { buf.get(it) } }

  override fun close() {}
}
