/*
 * Collects the classes of a dump. It keeps every UTF-8 string in the shared stringIdMap, makes an
 * HprofClass for each load-class record keyed by the class object id, and fills in the superclass,
 * instance field layout and static fields from class dumps. String records must be visited before
 * the records that refer to them, or names fall back to "unknown" or "?". byName maps each
 * readable name to the first class id seen with it. idOf and the well-known class accessors read
 * from byName, while other visitors use getOrCreate, arrayClassOf and isSubclass once this pass is
 * done.
 */
package com.intellij.profiler.ultimate.hprof.visitors

import com.intellij.diagnostic.hprof.parser.HProfVisitor
import com.intellij.diagnostic.hprof.parser.InstanceFieldEntry
import com.intellij.diagnostic.hprof.parser.StaticFieldEntry
import com.intellij.diagnostic.hprof.parser.Type
import com.intellij.profiler.ultimate.hprof.impl.HprofClass
import com.intellij.profiler.ultimate.hprof.impl.HprofDump
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap

/** Collects the classes of a dump: names, superclasses, fields and static values. */
class ClassVisitor(private val stringIdMap: Long2ObjectMap<String>, private val dump: HprofDump) : HProfVisitor() {
  /**
   * Keyed by class object id; it also holds the primitive array classes that arrayClassOf makes up
   * under negative ids.
   */
  val classes: Long2ObjectMap<HprofClass> = Long2ObjectOpenHashMap()
  /**
   * Keeps only the first id for a name, so when several class loaders define the same name, idOf
   * returns the first one loaded.
   */
  private val byName = HashMap<String, Long>()
  /**
   * Stays 8 until preVisit copies the parser's id size.
   */
  var idSize = 8
    private set

  val idOfClassClass get() = idOf("java.lang.Class")
  val idOfObjectClass get() = idOf("java.lang.Object")
  val idOfStringClass get() = idOf("java.lang.String")
  val idOfThreadClass get() = idOf("java.lang.Thread")
  val idOfPropertiesClass get() = idOf("java.util.Properties")

  /**
   * Gives -1 for a name that no load record produced.
   */
  fun idOf(name: String): Long = byName[name] ?: -1L

  override fun preVisit() {
    idSize = parser.idSize
  }

  override fun visitStringInUTF8(id: Long, s: String) {
    stringIdMap.put(id, s)
  }

  override fun visitLoadClass(classSerialNumber: Long, classObjectId: Long, stackSerialNumber: Long, classNameStringId: Long) {
    val name = prettyName(stringIdMap[classNameStringId] ?: "unknown")
    classes.put(classObjectId, HprofClass(dump, classObjectId, name))
    byName.putIfAbsent(name, classObjectId)
  }

  override fun visitClassDump(classId: Long, stackTraceSerialNumber: Long, superClassId: Long, classloaderClassId: Long, instanceSize: Long,
                              staticFields: Array<StaticFieldEntry>, instanceFields: Array<InstanceFieldEntry>) {
    // A class dump may name a class that had no load record; getOrCreate then gives it a
    // placeholder name built from its id.
    val cls = getOrCreate(classId)
    cls.superId = superClassId
    cls.fieldNames = Array(instanceFields.size) { stringIdMap[instanceFields[it].fieldNameStringId] ?: "?" }
    cls.fieldTypes = Array(instanceFields.size) { instanceFields[it].type }
    cls.staticFields = staticFields.map { Triple(stringIdMap[it.fieldNameStringId] ?: "?", it.type, it.value) }
  }

  fun getOrCreate(classId: Long): HprofClass =
    classes[classId] ?: HprofClass(dump, classId, "unknown class 0x${java.lang.Long.toHexString(classId)}").also { classes.put(classId, it) }

  /** The class of primitive arrays of [type]; made up when the dump has none. */
  fun arrayClassOf(type: Type): Long {
    val name = type.name.lowercase() + "[]"
    // Example: for INT the name is "int[]"; if a load record already registered "int[]" its id is
    // reused, otherwise a class is made once under -100 minus the type id and reused on later
    // calls.
    return byName.getOrPut(name) { (-100L - type.typeId).also { classes.put(it, HprofClass(dump, it, name)) } }
  }

  operator fun get(id: Long): HprofClass? = classes[id]

  fun getPrettyName(classId: Long): String? = classes[classId]?.name

  fun forEachClass(block: (Long, HprofClass) -> Unit) {
    for (e in classes.long2ObjectEntrySet()) block(e.longKey, e.value)
  }

  /**
   * Walks the superId chain comparing names, and stops when a superclass id is not in classes.
   */
  fun isSubclass(classId: Long, superName: String): Boolean {
    var cls = classes[classId]
    while (cls != null) {
      if (cls.name == superName) return true
      cls = classes[cls.superId]
    }
    return false
  }

  /** Whether instances of [classId] are references (only soft and weak ones when [softWeakOnly]). */
  fun isReferenceClass(classId: Long, softWeakOnly: Boolean): Boolean =
    isSubclass(classId, "java.lang.ref.SoftReference") || isSubclass(classId, "java.lang.ref.WeakReference") ||
    !softWeakOnly && isSubclass(classId, "java.lang.ref.Reference")

  companion object {
    /** "java/lang/String" -> "java.lang.String", "[[I" -> "int[][]", "[Ljava/lang/Object;" -> "java.lang.Object[]" */
    fun prettyName(name: String): String {
      // Example: for "[[I" the first non-bracket is at 2, so dims is 2, 'I' maps to "int" and the
      // result is "int[][]"; a name with no brackets gives 0 and only has its slashes replaced.
      val dims = name.indexOfFirst { it != '[' }.coerceAtLeast(0)
      if (dims == 0) return name.replace('/', '.')
      // For object arrays the leading 'L' and trailing ';' are dropped, so "[Ljava/lang/Object;"
      // gives "java.lang.Object[]".
      val element = when (name[dims]) {
        'Z' -> "boolean"; 'C' -> "char"; 'F' -> "float"; 'D' -> "double"; 'B' -> "byte"; 'S' -> "short"; 'I' -> "int"; 'J' -> "long"
        else -> name.substring(dims + 1).removeSuffix(";").replace('/', '.')
      }
      return element + "[]".repeat(dims)
    }
  }
}
