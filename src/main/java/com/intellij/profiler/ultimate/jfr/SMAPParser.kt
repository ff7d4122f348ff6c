package com.intellij.profiler.ultimate.jfr

    /*
    SMAP
    <empty line>
    *S stratum_id
    *F
    + file_id [path]
    <URL>
    ...
    <empty line>
    *L
    input_start_line[#file_id][,line_count] : output_start_line[,line_frequency]
    ...
    <empty line>
    *S Kotlin
    *F
    + file_id [path]
    <URL>
    ...
    <empty line>
    *L
    input_start_line[#file_id][,line_count] : output_start_line[,line_frequency]
    ...
    <empty line>
    *E
    <empty line>
     */

internal class SMAPParser(private val input: String) {
  /**
   * Indexed by file id; ids missing from *F stay as empty strings.
   */
  var classNames = mutableListOf<String>()
  var mappings = mutableListOf<LineMappingEntry>()

  private var cur = 0

  private var stratum = ""

  init {
    check(read() == 'S')
    check(read() == 'M')
    check(read() == 'A')
    check(read() == 'P')
    check(read() == '\n')
    skipLine()
    while (!isStop()) {
      // Outside a '*' marker one character is consumed per turn, which passes over skipped
      // sections.
      if (read() == '*') {
        val kind = read()
        if (kind == 'S') {
          check(read() == ' ')
          stratum = readLine()
        }
        else if (kind == 'F') {
          readFiles()
        }
        else if (kind == 'L') {
          readLines()
        }
      }
    }
  }

  private fun isStop() = cur >= input.length

  private fun read(): Char {
    if (isStop()) return '\u0000'
    return input[cur++]
  }

  private fun current(): Char {
    if (isStop()) return '\u0000'
    return input[cur]
  }

  fun check(b: Boolean) {
    if (!b) throw ParseException()
  }

  fun skipLine() {
    while (!isStop() && read() != '\n') {}
  }

  fun readLine(): String {
    val start = cur
    skipLine()
    val end = cur - 1
    return input.substring(start, end)
  }

  fun readInt(): Int {
    val start = cur
    while (!isStop()) {
      val ch = read()
      if ('0' <= ch && ch < '0' + 10) continue
      break
    }
    // Steps back so the first non-digit stays for the caller: on "12#3" it returns 12 and leaves
    // cur on '#'.
    cur--
    val end = cur
    return input.substring(start, end).toInt()
  }

  fun readFiles() {
    if (stratum != "Kotlin")
      return
    skipLine()
    while (!isStop() && current() != '*') {
      check(read() == '+')
      check(read() == ' ')
      val fileId = readInt()
      check(read() == ' ')
      skipLine() // only need id and path
      // For "+ 1 Foo.kt" followed by a path line, the name is skipped and the path is stored at
      // index 1, padding the list with empty strings.
      while (classNames.size <= fileId) classNames.add("")
      classNames[fileId] = readLine()
    }
  }

  fun readLines() {
    if (stratum != "Kotlin")
      return
    skipLine()
    // An omitted #file_id reuses the previous line's id, starting at 0.
    var fileId = 0
    while (!isStop() && current() != '*') {
      val originalStart = readInt()
      var c = read()
      if (c == '#') {
        fileId = readInt()
        c = read()
      }
      check(fileId < classNames.size)
      var length = 1
      if (c == ',') {
        length = readInt()
        c = read()
      }
      check(c == ':')
      val inlinedStart = readInt()
      c = read()
      var increment = 1
      if (c == ',') {
        increment = readInt()
        c = read()
      }
      check(c == '\n')

      // For "5#1,3:20,2" this adds (5, 3, 1, 20, 2), and a following "7:30" adds (7, 1, 1, 30, 1).
      mappings.add(LineMappingEntry(originalStart, length, fileId, inlinedStart, increment))
    }
  }
}
