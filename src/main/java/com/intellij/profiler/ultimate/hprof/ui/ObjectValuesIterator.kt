/*
 * Iterates the model's wrapped objects and yields each unwrapped value; next() throws if a wrapper
 * holds null.
 */
package com.intellij.profiler.ultimate.hprof.ui

internal class ObjectValuesIterator(model: ObjectTreeTableModel) : Iterator<Any> {
  val delegate: Iterator<ObjectTreeTableModel.Wrapper> = model.objects.iterator()

  override fun hasNext(): Boolean = delegate.hasNext()

  override fun next(): Any = delegate.next().value!!
}
