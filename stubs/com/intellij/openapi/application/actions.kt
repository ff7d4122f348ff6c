// Stand-in for the IntelliJ Platform: read actions (run directly), runInEdt, Dispatchers.EDT
package com.intellij.openapi.application

import com.intellij.openapi.util.ThrowableComputable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext

fun <T> runReadAction(runnable: () -> T): T = runnable()
suspend fun <T> readAction(action: () -> T): T = action()

fun runInEdt(runnable: () -> Unit) {
  if (SwingUtilities.isEventDispatchThread()) runnable() else SwingUtilities.invokeLater(runnable)
}

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext): Boolean = !SwingUtilities.isEventDispatchThread()
  /**
   * This stub posts blocks straight to the Swing queue with no modality handling, unlike the
   * platform's Dispatchers.EDT, which respects the modality of the context.
   */
  override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
  override fun toString() = "EDT"
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

object ReadAction {
  @JvmStatic fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()
}

