package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.profiler.ultimate.hprof.api.MuiInstance

/** An object of an [HprofDump]; stubs (id -1) stand for a missing object or a text line. */
interface HprofObject : MuiInstance {
  override val id: Long
  val classId: Long
  val shallowSize: Long
  /** Position of the object's record in the dump file. */
  val offset: Long
  val snapshot: HprofDump
  override val retainedSize: Long?
  val elementCount: Int
  val prettyName: String

  override val type: HprofClass
    get() = snapshot.getTypeById(classId)!!

  override val instanceSize: Long
    get() = shallowSize

  companion object {
    fun createStub(elementCount: Int, prettyName: String): HprofObject = HprofObjectStub(elementCount, prettyName)
  }
}
