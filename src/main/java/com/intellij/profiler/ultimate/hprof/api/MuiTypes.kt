/*
 * Well-known classes whose snapshot ids MuiSnapshot.getIdOfType looks up.
 */
package com.intellij.profiler.ultimate.hprof.api

enum class MuiTypes { CLASS, OBJECT, STRING, THREAD }
