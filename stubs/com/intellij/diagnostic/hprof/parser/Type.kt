// Stand-in for the IntelliJ Platform: HPROF basic types (com.intellij.diagnostic.hprof)
package com.intellij.diagnostic.hprof.parser

enum class Type(val typeId: Int, val size: Int) {
  OBJECT(2, 0), BOOLEAN(4, 1), CHAR(5, 2), FLOAT(6, 4), DOUBLE(7, 8), BYTE(8, 1), SHORT(9, 2), INT(10, 4), LONG(11, 8);

  /** Size in bytes of a value of this type in the dump. */
  fun getSize(idSize: Int) = if (this == OBJECT) idSize else size

  companion object {
    fun getType(typeId: Int): Type = entries.firstOrNull { it.typeId == typeId } ?: throw IllegalStateException("Unknown HPROF type $typeId")
  }
}

class StaticFieldEntry(val fieldNameStringId: Long, val type: Type, val value: Long)
class InstanceFieldEntry(val fieldNameStringId: Long, val type: Type)
