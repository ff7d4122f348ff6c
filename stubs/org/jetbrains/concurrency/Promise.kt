// Stand-in for the IntelliJ Platform: org.jetbrains.concurrency promises (on CompletableFuture)
package org.jetbrains.concurrency

import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.function.Consumer
import java.util.function.Function

interface Promise<T> {
  enum class State { PENDING, SUCCEEDED, REJECTED }

  val state: State
  val isDone: Boolean get() = state != State.PENDING

  fun onSuccess(handler: Consumer<in T>): Promise<T>
  fun onError(handler: Consumer<in Throwable>): Promise<T>
  fun <R> then(done: Function<in T, out R>): Promise<R>

  /** The result, null on timeout; rethrows the error (an [ExecutionException] wrapping a checked one). */
  fun blockingGet(timeout: Int, timeUnit: TimeUnit = TimeUnit.MILLISECONDS): T?
}

open class AsyncPromise<T> : Promise<T> {
  internal val future = CompletableFuture<T>()

  override val state: Promise.State
    get() = when {
      !future.isDone -> Promise.State.PENDING
      future.isCompletedExceptionally -> Promise.State.REJECTED
      else -> Promise.State.SUCCEEDED
    }

  val isCancelled: Boolean get() = future.isCancelled

  fun setResult(t: T?) {
    @Suppress("UNCHECKED_CAST")
    future.complete(t as T)
  }

  fun setError(error: Throwable): Boolean = future.completeExceptionally(error)
  fun setError(error: String): Boolean = setError(createError(error))
  fun cancel(): Boolean = future.cancel(false)
  fun cancel(mayInterruptIfRunning: Boolean): Boolean = future.cancel(mayInterruptIfRunning)

  /**
   * Waits at most Int.MAX_VALUE milliseconds (about 24.8 days), gives null on timeout and rethrows
   * an unchecked cause as is, whereas Future.get, which the platform's AsyncPromise implements,
   * waits without limit and wraps any failure in an ExecutionException.
   */
  fun get(): T? = blockingGet(Int.MAX_VALUE)
  fun get(timeout: Long, unit: TimeUnit): T? = future.get(timeout, unit)

  private fun unwrap(e: Throwable): Throwable = if (e is CompletionException || e is ExecutionException) e.cause ?: e else e

  override fun onSuccess(handler: Consumer<in T>): Promise<T> = apply { future.thenAccept(handler) }
  override fun onError(handler: Consumer<in Throwable>): Promise<T> = apply {
    future.whenComplete { _, e -> if (e != null) handler.accept(unwrap(e)) }
  }

  override fun <R> then(done: Function<in T, out R>): Promise<R> {
    val result = AsyncPromise<R>()
    future.whenComplete { r, e ->
      if (e != null) result.setError(unwrap(e))
      else try { result.setResult(done.apply(r)) } catch (t: Throwable) { result.setError(t) }
    }
    return result
  }

  override fun blockingGet(timeout: Int, timeUnit: TimeUnit): T? = try {
    future.get(timeout.toLong(), timeUnit)
  }
  catch (_: TimeoutException) {
    null
  }
  catch (e: ExecutionException) {
    val cause = e.cause
    throw if (cause is RuntimeException || cause is Error) cause else e
  }
  catch (e: CancellationException) {
    throw e
  }
}

internal fun createError(message: String): Throwable = MessageError(message)

/** A rejection with a message, without a stack trace. */
class MessageError(message: String) : RuntimeException(message, null, false, false)

object Promises {
  @JvmStatic fun <T> rejectedPromise(error: String): Promise<T> = AsyncPromise<T>().apply { setError(error) }
  @JvmStatic fun <T> rejectedPromise(error: Throwable?): Promise<T> = AsyncPromise<T>().apply { setError(error ?: createError("Rejected")) }
}

