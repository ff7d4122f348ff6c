package com.intellij.profiler.ultimate.jfr.jmc

import com.intellij.profiler.ultimate.profilerMessage
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import org.openjdk.jmc.common.item.IItem
import org.openjdk.jmc.common.item.IItemCollection
import org.openjdk.jmc.common.item.IType
import org.openjdk.jmc.common.item.ItemCollectionToolkit
import org.openjdk.jmc.common.item.ItemIterableToolkit
import org.openjdk.jmc.flightrecorder.internal.EventArray

/** All events of a recording, by type; event types with more events than were kept know their [realEventCount]s. */
class StreamModel(private val arrays: Array<EventArray>) {
  private val realEventCounts = ConcurrentHashMap<String, Long>()
  private val items: IItemCollection = ItemCollectionToolkit.build {
    Arrays.stream(arrays).map { array -> ItemIterableToolkit.build({ Arrays.stream(array.events) }, array.type) }
  }

  fun getItems(): IItemCollection = items

  fun setRealEventCount(typeIdentifier: String, count: Long) {
    realEventCounts[typeIdentifier] = count
  }

  /** The event types in folders by their categories. */
  fun getTypeTree(): EventTypeFolderNode {
    val root = EventTypeFolderNode(profilerMessage("jfr.ui.events.all"))
    for (array in arrays.sortedBy { it.type.name }) {
      val folder = array.typeCategory.orEmpty().fold(root) { node, name -> node.folder(name) }
      folder.children += EventTypeNode(array.type, array.events.size, maxOf(array.events.size.toLong(), realEventCounts[array.type.identifier] ?: 0))
    }
    return root
  }
}

/** A folder of event types; its children are folders and [EventTypeNode]s. */
class EventTypeFolderNode(val name: String) {
  val children = mutableListOf<Any>()

  internal fun folder(name: String): EventTypeFolderNode =
    children.filterIsInstance<EventTypeFolderNode>().firstOrNull { it.name == name } ?: EventTypeFolderNode(name).also { children += it }

  override fun toString(): String = name
}

/** An event type: the [count] of its events kept, and how many the recording has ([realCount]). */
class EventTypeNode(val type: IType<IItem>, val count: Int, val realCount: Long) {
  override fun toString(): String = type.name
}
