/*
 * Pairs a mapped source line with a class name that may use slashes as separators.
 */
package com.intellij.profiler.ultimate.jfr

class MappedLine(val line: Int, val className: String)
