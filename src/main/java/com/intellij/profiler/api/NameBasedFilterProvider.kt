package com.intellij.profiler.api

import java.util.regex.Pattern

/** Filters of call tree frames by name: a filter is a glob-like pattern where `*` stands for any characters. */
object NameBasedFilterProvider {
  fun compile(filter: String): Pattern =
    Pattern.compile(filter.trim().split('*').joinToString(".*") { if (it.isEmpty()) "" else Pattern.quote(it) })
}
