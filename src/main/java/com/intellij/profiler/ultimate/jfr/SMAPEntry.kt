/*
 * Holds the Kotlin-stratum file paths and line ranges of one SMAP and maps a line through them. It
 * is built only by createFromSDE, which returns null on a ParseException.
 */
package com.intellij.profiler.ultimate.jfr

internal class SMAPEntry private constructor(
  private val classNames: List<String>,
  private val mappings: List<LineMappingEntry>) {

  companion object {
    fun createFromSDE(debug: String): SMAPEntry? {
      return try {
        val parser = SMAPParser(debug)
        SMAPEntry(parser.classNames, parser.mappings)
      }
      catch (e: ParseException) {
        return null
      }
    }
  }

  fun mapLine(line: Int): MappedLine? {
    for (mapping in mappings) {
      // The first matching range whose file id has a path wins.
      if (mapping.contains(line) && mapping.fileId in 0 until classNames.size) {
        return MappedLine(mapping.mapLine(line), classNames[mapping.fileId])
      }
    }
    return null
  }
}
