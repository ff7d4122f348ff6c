// Stand-in for the IntelliJ Platform: read/write actions (run directly), runInEdt, invokeLater, Dispatchers.EDT
package com.intellij.openapi.application

import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ThrowableComputable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext

fun <T> runReadAction(runnable: () -> T): T = runnable()
fun <T> runWriteAction(runnable: () -> T): T = runnable()
suspend fun <T> readAction(action: () -> T): T = action()

fun runInEdt(modalityState: ModalityState? = null, runnable: () -> Unit) {
  if (SwingUtilities.isEventDispatchThread()) runnable() else SwingUtilities.invokeLater(runnable)
}

fun invokeLater(modalityState: ModalityState? = null, runnable: () -> Unit) = SwingUtilities.invokeLater(runnable)

fun <T> invokeAndWaitIfNeeded(modalityState: ModalityState? = null, runnable: () -> T): T {
  if (SwingUtilities.isEventDispatchThread()) return runnable()
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(runnable) }
  return result!!.getOrThrow()
}

private object EdtDispatcher : CoroutineDispatcher() {
  override fun isDispatchNeeded(context: CoroutineContext): Boolean = !SwingUtilities.isEventDispatchThread()
  override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
  override fun toString() = "EDT"
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

object ReadAction {
  @JvmStatic fun run(action: Runnable) = action.run()
  @JvmStatic fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()
}

class NonBlockingReadAction<T>(private val task: java.util.concurrent.Callable<T>) {
  fun submit(executor: java.util.concurrent.Executor): org.jetbrains.concurrency.Promise<T> {
    val promise = org.jetbrains.concurrency.AsyncPromise<T>()
    executor.execute { try { promise.setResult(task.call()) } catch (e: Throwable) { promise.setError(e) } }
    return promise
  }
}

object WriteAction {
  @JvmStatic fun run(action: Runnable) = action.run()
  @JvmStatic fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()
}
