/*
 * Builds the styled text that the object views draw for each node value, plus small helpers shared
 * by the UI package. createTextFragments dispatches on the kind of value. An instance becomes its
 * class name or array length, an optional address, quoted string content and its root reason.
 * Fields and array values print a bold name and then their value through the same rules, and types
 * show a bold name and instance count. The other functions forward to snapshot getters, tree-node
 * unwrapping, action installation and package parent lookup.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.openapi.util.registry.Registry
import com.intellij.profiler.ultimate.hprof.api.MuiArray
import com.intellij.profiler.ultimate.hprof.api.MuiField
import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiPage
import com.intellij.profiler.ultimate.hprof.api.MuiRecord
import com.intellij.profiler.ultimate.hprof.api.MuiSnapshot
import com.intellij.profiler.ultimate.hprof.api.MuiStub
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.profiler.ultimate.hprof.api.MuiTypes
import com.intellij.profiler.ultimate.hprof.api.MuiValue
import com.intellij.profiler.ultimate.hprof.api.valueCount
import com.intellij.profiler.ultimate.hprof.api.visitors.MuiVisitor
import com.intellij.profiler.ultimate.hprof.impl.HprofObject
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.treeStructure.Tree
import org.jetbrains.annotations.Nls
import java.awt.Color
import javax.swing.tree.TreePath

/** A piece of an object's text in the views, with its look. */
class TextFragment(@Nls val text: String, val attributes: SimpleTextAttributes = SimpleTextAttributes.REGULAR_ATTRIBUTES)

/**
 * Plain style with a fixed colour, used for string contents and char values.
 */
private val STRING_ATTRIBUTES = SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, Color(0x067D17))
/**
 * Longest string content shown: the content is requested with a limit of 400 and then cut to 200
 * characters by take.
 */
private const val MAX_STRING = 200

/** The text of a value of the object views: an object, class, field, array value, page or stub. */
fun createTextFragments(value: Any?, snapshot: MuiSnapshot<*, *>): List<TextFragment> {
  // Both local functions append to this one list, so fragments keep the order in which they are
  // added.
  val result = ArrayList<TextFragment>()
  fun instance(v: MuiInstance) {
    // A negative id marks a stub (HprofObject uses -1), which shows only its pretty name in grey
    // and nothing else.
    if (v is HprofObject && v.id < 0) {
      result += TextFragment(v.prettyName, SimpleTextAttributes.GRAYED_ATTRIBUTES)
      return
    }
    // When the object's class is the snapshot's CLASS type, the object's own id is looked up as a
    // type, so class objects print as "class Name". A null lookup falls through to the plain
    // branches.
    val type = if (v.type.id == snapshot.getIdOfType(MuiTypes.CLASS)) snapshot.getTypeById(v.id) else null
    result += when {
      type != null -> TextFragment("class ${type.name}")
      // Arrays print the element type and count: a type named int[] with 5 values prints int[5].
      v is MuiArray -> TextFragment(v.type.name.orEmpty().removeSuffix("[]") + "[${v.valueCount}]")
      else -> TextFragment(v.type.name.orEmpty())
    }
    // The hex address is added in grey only when the registry key is on; a missing key counts as
    // off.
    if (Registry.`is`("idea.profiler.hprof.show.objectAddress", false)) {
      result += TextFragment(" 0x${java.lang.Long.toHexString(v.id)}", SimpleTextAttributes.GRAYED_ATTRIBUTES)
    }
    // String instances add their content in quotes, but only when getStringValue returns non-null.
    if (v is MuiRecord && v.type.id == snapshot.getIdOfType(MuiTypes.STRING)) {
      v.getStringValue("value", MAX_STRING * 2)?.let { result += TextFragment(" \"${it.take(MAX_STRING)}\"", STRING_ATTRIBUTES) }
    }
    // A root reason, when the snapshot has one for this id, is appended in grey through the root
    // message.
    snapshot.getRootReason(v.id)?.let { result += TextFragment("  ${profilerMessage("hprof.object.view.root", it)}", SimpleTextAttributes.GRAYED_ATTRIBUTES) }
  }
  fun value(v: Any?) {
    when (v) {
      // Null prints in grey, a Char is quoted in the string style, and other primitives print
      // through toString.
      null -> result += TextFragment("null", SimpleTextAttributes.GRAYED_ATTRIBUTES)
      is MuiInstance -> instance(v)
      is Char -> result += TextFragment("'$v'", STRING_ATTRIBUTES)
      else -> result += TextFragment(v.toString())
    }
  }
  // Top-level dispatch: a field prints "name = " and an array value prints "[i] = ", then each
  // value goes through value(), so an instance value gets the full instance text.
  when (value) {
    null -> value(null)
    is MuiInstance -> instance(value)
    is MuiType -> {
      // A type with no name uses the unknown-class message, and its instance count follows in
      // grey.
      result += TextFragment(value.name ?: profilerMessage("hprof.stub.unknown.class"), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
      result += TextFragment("  ${value.instanceCount}", SimpleTextAttributes.GRAYED_ATTRIBUTES)
    }
    is MuiField -> {
      result += TextFragment("${value.name} = ", SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
      // Reading the field's value runs its lazy loader on the first render.
      value(value.value)
    }
    is MuiValue<*> -> {
      result += TextFragment("[${value.index}] = ", SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
      value(value.value)
    }
    is MuiPage -> result += TextFragment(value.text, SimpleTextAttributes.GRAYED_ATTRIBUTES)
    is MuiStub -> result += TextFragment(value.text, SimpleTextAttributes.GRAYED_ATTRIBUTES)
    is ObjectViewPanel.MyLink -> result += TextFragment(value.text, SimpleTextAttributes.LINK_ATTRIBUTES)
    else -> result += TextFragment(value.toString())
  }
  return result
}

/** The value that a node of [ObjectTreeTableModel] holds, or the node itself. */
fun Any?.tryUnwrapOrSelf(): Any? = if (this is ObjectTreeTableModel.Wrapper) value else this

/**
 * The JVM name keeps this function from clashing with the extension above, which would otherwise
 * compile to the same static signature.
 */
@JvmName("tryUnwrapOrSelfOf")
fun tryUnwrapOrSelf(value: Any?): Any? = value.tryUnwrapOrSelf()

/**
 * Extension form that passes the receiver to getMuiInstanceOrNull(Any?).
 */
fun Any?.getMuiInstanceOrNull(): MuiInstance? = getMuiInstanceOrNull(this)

/**
 * Forwards to the Tree extension installActions with the same arguments.
 */
fun installActions(tree: Tree, view: MemoryViewTopLevelComponent, snapshot: MuiSnapshot<*, *>, getValue: (TreePath?) -> Any?) =
  tree.installActions(view, snapshot, getValue)

/**
 * Treats the receiver as a message key and formats it with params through the module's
 * profilerMessage.
 */
@Nls
internal fun String.profilerMessage(vararg params: Any): String = com.intellij.profiler.ultimate.profilerMessage(this, *params)

/**
 * Property forms of the snapshot getters for this package; each read calls the getter again.
 */
internal val MuiSnapshot<*, *>.totalInstances: Long get() = getTotalInstances()
internal val MuiSnapshot<*, *>.totalBytes: Long get() = getTotalBytes()
internal val MuiSnapshot<*, *>.isAutoload: Boolean get() = isAutoload()

/**
 * Wrapper of String.substring: from is inclusive, to is exclusive, and out-of-range indices throw.
 */
internal fun substring(text: String, from: Int, to: Int): String = text.substring(from, to)

/**
 * Delegates to PackageSunburstModel.parentOf, the lookup that ParentPackageName uses.
 */
internal fun parentOf(name: String, rootDisplayName: String): String? = PackageSunburstModel.parentOf(name, rootDisplayName)

/** Visits the instances of a class given as any [MuiType] (it is one of this snapshot's). */
@Suppress("UNCHECKED_CAST")
internal fun <I : MuiInstance> MuiSnapshot<*, I>.forEachInstance(type: MuiType, block: MuiVisitor<I>) =
  (this as MuiSnapshot<MuiType, I>).forEachInstance(type, block)
