/*
 * Resolves localized strings from the messages.UltimateProfilerBundle resource bundle.
 * profilerMessage is the public entry point and delegates to a private bundle object.
 */
package com.intellij.profiler.ultimate

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NonNls
import org.jetbrains.annotations.PropertyKey
import java.util.function.Supplier
import kotlin.jvm.JvmStatic

@NonNls private const val BUNDLE = "messages.UltimateProfilerBundle"

/**
 * Private, so other code reaches it only through profilerMessage. messagePointer returns a
 * Supplier that resolves the text when it is read.
 */
private object UltimateProfilerBundle : DynamicBundle(BUNDLE) {

  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)

  @JvmStatic
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): Supplier<String> = getLazyMessage(key, *params)
}

@Nls
fun profilerMessage(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = UltimateProfilerBundle.message(key, *params)
