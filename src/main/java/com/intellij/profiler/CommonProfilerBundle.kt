package com.intellij.profiler

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey
import java.util.function.Supplier

@NonNls
private const val BUNDLE = "messages.CommonProfilerBundle"

object CommonProfilerBundle : DynamicBundle(BUNDLE) {
  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)

  @JvmStatic
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): Supplier<String> = getLazyMessage(key, *params)
}

/** A message of the profiler's shared module. */
@Nls
fun commonProfilerMessage(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
  CommonProfilerBundle.message(key, *params)

/** The same bundle as [commonProfilerMessage]: messages of the shared module used by the profiler's processes and charts. */
@Nls
fun profilerMessage(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String =
  CommonProfilerBundle.message(key, *params)
