package com.intellij.profiler

import com.intellij.profiler.api.ProfilerDumpParserProvider
import com.intellij.profiler.api.SignatureBasedProfilerDumpParserProvider
import com.intellij.profiler.compressed.DumpCompression
import com.intellij.profiler.compressed.startsWith
import java.io.File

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
    val signatureProviders = providers.filterIsInstance<SignatureBasedProfilerDumpParserProvider>()
    val maxSignature = maxOf(8, signatureProviders.flatMap { it.supportedFileSignatures }.maxOfOrNull { it.size } ?: 0)
    var header = file.inputStream().use { it.readNBytes(maxSignature) }
    var name = file.name
    val compression = DumpCompression.of(header)
    if (compression != null) {
      try {
        header = compression.open(file).use { it.readNBytes(maxSignature) }
        name = compression.innerName(file)
      }
      catch (e: Exception) {
        return Result.Failure(commonProfilerMessage("profiler.import.cant.decompress", file.name, e.message ?: e.javaClass.simpleName))
      }
    }
    val bySignature = signatureProviders.firstOrNull { provider -> provider.supportedFileSignatures.any(header::startsWith) }
    val extension = name.substringAfterLast('.', "").lowercase()
    val provider = bySignature ?: providers.firstOrNull { it.requiredFileExtension.removePrefix(".").lowercase() == extension }
    return if (provider != null) Result.Success(provider, compression)
    else Result.Failure(commonProfilerMessage("profiler.import.unknown.format", file.name))
  }
}
