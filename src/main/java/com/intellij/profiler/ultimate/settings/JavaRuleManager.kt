package com.intellij.profiler.ultimate.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * Groups of frame name patterns (`*` wildcards) that belong together, e.g. one framework's plumbing:
 * a run of frames matching the same group folds into one node of the flame graph.
 */
@Service(Service.Level.APP)
class JavaRuleManager {
  class Class2Methods(val name: String, val rules: List<String>)

  val rules: List<Class2Methods> = listOf(
    Class2Methods("Reflection", listOf("java.lang.reflect.*", "jdk.internal.reflect.*", "sun.reflect.*")),
    Class2Methods("Method handles", listOf("java.lang.invoke.*")),
    Class2Methods("Thread pools", listOf("java.util.concurrent.*")),
    Class2Methods("Kotlin coroutines", listOf("kotlinx.coroutines.*", "kotlin.coroutines.*")),
    Class2Methods("Spring", listOf("org.springframework.*")),
    Class2Methods("JUnit", listOf("org.junit.*", "junit.*")),
    Class2Methods("Gradle", listOf("org.gradle.*")),
  )

  companion object {
    fun getInstance(): JavaRuleManager = service()
  }
}
