// Stand-in for the IntelliJ Platform: animations (an Easing curve, an Animation's steps, JBAnimator running them on a Swing timer)
package com.intellij.util.animation

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.util.function.DoubleConsumer
import javax.swing.Timer

/** Maps the passed time fraction (0..1) to the animation's progress. */
fun interface Easing {
  fun calc(x: Double): Double

  companion object {
    @JvmField val LINEAR = Easing { it }
  }
}

/** Gets the eased progress (0..1) at each step during [duration] ms. */
class Animation(vararg consumers: DoubleConsumer) {
  private val consumers = consumers.toList()
  var duration = 500
  var easing: Easing = Easing.LINEAR

  fun setEasing(easing: Easing): Animation = apply { this.easing = easing }
  fun setDuration(duration: Int): Animation = apply { this.duration = duration }

  internal fun update(timeFraction: Double) = easing.calc(timeFraction.coerceIn(0.0, 1.0)).let { v -> consumers.forEach { it.accept(v) } }
}

/** An animation of a value from [from] to [to]. */
fun animation(from: Double, to: Double, consumer: DoubleConsumer): Animation = Animation(DoubleConsumer { consumer.accept(from + (to - from) * it) })

/** Runs animations on the event dispatch thread, a step each [period] ms; starting new ones stops the running ones. */
class JBAnimator @JvmOverloads constructor(parentDisposable: Disposable? = null) : Disposable {
  var period = 16
  private var timer: Timer? = null

  init { parentDisposable?.let { Disposer.register(it, this) } }

  fun animate(vararg animations: Animation): Long {
    stop()
    val start = System.currentTimeMillis()
    timer = Timer(period) {
      val now = System.currentTimeMillis() - start
      animations.forEach { a -> a.update(if (a.duration <= 0) 1.0 else now.toDouble() / a.duration) }
      if (animations.all { now >= it.duration }) stop()
    }.apply { start() }
    return start
  }

  fun stop() {
    timer?.stop()
    timer = null
  }

  override fun dispose() = stop()
}
