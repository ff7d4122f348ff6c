/*
 * Thrown by SMAPParser on malformed input and caught in SMAPEntry.createFromSDE.
 */
package com.intellij.profiler.ultimate.jfr

internal class ParseException : Exception()
