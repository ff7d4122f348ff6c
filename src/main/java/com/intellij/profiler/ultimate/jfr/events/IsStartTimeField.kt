/*
 * Predicate object that accepts a parser value field only when it matches the JFR start-time
 * attribute.
 */
package com.intellij.profiler.ultimate.jfr.events

import org.openjdk.jmc.flightrecorder.JfrAttributes
import org.openjdk.jmc.flightrecorder.parser.ValueField

internal object IsStartTimeField : (ValueField) -> Boolean {
  override fun invoke(it: ValueField): Boolean = it.matches(JfrAttributes.START_TIME)
}
