package com.intellij.profiler

import com.intellij.profiler.api.ProfilerDumpParserProvider
import com.intellij.profiler.api.SignatureBasedProfilerDumpParserProvider
import com.intellij.profiler.compressed.DumpCompression
import java.io.File
import java.io.InputStream

/**
 * Finds the provider that opens a dump: first by the file's first bytes (signature-based providers), then by its extension.
 * A compressed dump (gzip, zip) is looked into: its inner name and first bytes count.
 */
class ProfilerDumpParserProviderFinder {
  sealed class Result {
    /** [compression] is set when the dump is compressed. */
    class Success(val provider: ProfilerDumpParserProvider, val compression: DumpCompression? = null) : Result()
    class Failure(val message: String) : Result()
  }

  fun findParserProvider(file: File, providers: List<ProfilerDumpParserProvider>): Result {
    if (!file.isFile) return Result.Failure(commonProfilerMessage("profiler.import.file.not.found", file.path))
    val maxSignature = maxOf(8, providers.filterIsInstance<SignatureBasedProfilerDumpParserProvider>()
      .flatMap { it.supportedFileSignatures }.maxOfOrNull { it.size } ?: 0)
    var header = file.inputStream().use { it.readAtMost(maxSignature) }
    var name = file.name
    val compression = DumpCompression.of(header)
    if (compression != null) {
      try {
        header = compression.open(file).use { it.readAtMost(maxSignature) }
        name = compression.innerName(file)
      }
      catch (e: Exception) {
        return Result.Failure(commonProfilerMessage("profiler.import.cant.decompress", file.name, e.message ?: e.javaClass.simpleName))
      }
    }
    val bySignature = providers.filterIsInstance<SignatureBasedProfilerDumpParserProvider>().firstOrNull { provider ->
      provider.supportedFileSignatures.any { signature -> header.size >= signature.size && signature.indices.all { header[it] == signature[it] } }
    }
    val extension = name.substringAfterLast('.', "").lowercase()
    val provider = bySignature ?: providers.firstOrNull { it.requiredFileExtension.removePrefix(".").lowercase() == extension }
    return if (provider != null) Result.Success(provider, compression)
    else Result.Failure(commonProfilerMessage("profiler.import.unknown.format", file.name))
  }

  private fun InputStream.readAtMost(n: Int): ByteArray {
    val buffer = ByteArray(n)
    var read = 0
    while (read < n) {
      val r = read(buffer, read, n - read)
      if (r < 0) break
      read += r
    }
    return buffer.copyOf(read)
  }
}
