package com.intellij.profiler.compressed

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.profiler.api.ProfilerDumpFileParsingResult
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream

/** What to do with a compressed dump. */
sealed class CompressedDumpParsePolicy {
  /** Parse it as a stream with the parser [createParser] makes. */
  class Allow(val createParser: (Project) -> CompressedDumpsAwareFileParser) : CompressedDumpParsePolicy()

  /** The user has to extract it first. */
  object RequireManualExtraction : CompressedDumpParsePolicy()
}

/** A parser that can also read its dump from a (decompressed) stream. */
interface CompressedDumpsAwareFileParser {
  fun parse(inputStream: InputStream, indicator: ProgressIndicator): ProfilerDumpFileParsingResult
}

/** How dump files are compressed: gzip or zip (of a single dump), known by their first bytes. */
enum class DumpCompression(private val signature: ByteArray, val extensions: List<String>) {
  GZIP(byteArrayOf(0x1f, 0x8b.toByte()), listOf("gz", "gzip")),
  ZIP(byteArrayOf(0x50, 0x4b, 0x03, 0x04), listOf("zip"));

  /** The decompressed content of [file] (for zip: its first entry). */
  fun open(file: File): InputStream {
    val input = BufferedInputStream(FileInputStream(file))
    return when (this) {
      GZIP -> GZIPInputStream(input)
      ZIP -> ZipInputStream(input).also { it.nextEntry }
    }
  }

  /** The name of the file inside: "a.jfr.gz" -> "a.jfr"; for zip the first entry's name. */
  fun innerName(file: File): String = when (this) {
    GZIP -> file.name.substringBeforeLast('.')
    ZIP -> ZipInputStream(FileInputStream(file)).use { it.nextEntry?.name?.substringAfterLast('/') } ?: file.name.substringBeforeLast('.')
  }

  companion object {
    fun of(header: ByteArray): DumpCompression? = values().firstOrNull { header.startsWith(it.signature) }
  }
}

/** Whether this header begins with the bytes of [signature]. */
internal fun ByteArray.startsWith(signature: ByteArray): Boolean =
  size >= signature.size && signature.indices.all { this[it] == signature[it] }
