package com.intellij.profiler

import com.intellij.openapi.progress.ProgressIndicator
import java.io.File
import java.io.Reader

/** Reads text line by line into [consumeLine]; large files are read as they go, the indicator shows the progress. */
abstract class LineByLineParser {
  abstract fun consumeLine(line: String)

  /** Called after the last line. */
  open fun finish() = Unit

  fun readLargeFile(file: File, indicator: ProgressIndicator?) {
    val total = file.length().coerceAtLeast(1)
    var read = 0L
    indicator?.isIndeterminate = false
    file.bufferedReader().use { reader ->
      reader.lineSequence().forEach { line ->
        indicator?.checkCanceled()
        read += line.length + 1
        indicator?.fraction = read.toDouble() / total
        consumeLine(line)
      }
    }
    finish()
  }

  fun read(reader: Reader, indicator: ProgressIndicator?) {
    reader.buffered().useLines { lines ->
      lines.forEach { line ->
        indicator?.checkCanceled()
        consumeLine(line)
      }
    }
    finish()
  }

  fun readText(text: String) = read(text.reader(), null)
}
