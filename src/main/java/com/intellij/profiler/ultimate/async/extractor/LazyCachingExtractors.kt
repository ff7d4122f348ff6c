package com.intellij.profiler.ultimate.async.extractor

import com.intellij.execution.ExecutionException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.FileUtil
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Gives a native binary as a file on disk, found or extracted once, on first use. */
abstract class AbstractLazyCachingExtractor<T>(protected val source: T, protected val extraSource: T?,
                                               private val postProcessor: ((File) -> Unit)?) {
  val file: File by lazy {
    extract(source).also { f ->
      extraSource?.let { extract(it) }
      postProcessor?.invoke(f)
    }
  }

  protected abstract fun extract(source: T): File
}

/** The binary is a file already (e.g. in the IDE's lib folder). */
class LazyCachingExtractorFromFile(file: File, extraFile: File? = null, postProcessor: ((File) -> Unit)? = null) :
  AbstractLazyCachingExtractor<File>(file, extraFile, postProcessor) {
  override fun extract(source: File): File = source
}

/**
 * The binary is a resource of the jar that holds [AsyncProfilerExtractor.LibraryInfo.classFromJar]; it is copied to a temporary folder.
 * The upstream async-profiler jar keeps its agents under `<os>-<arch>/` (linux-x64, linux-arm64, macos) rather than under
 * `/binaries/<platform>/`: that place is tried as well.
 */
class LazyCachingExtractorFromJar(libraryInfo: AsyncProfilerExtractor.LibraryInfo,
                                  extraLibraryInfo: AsyncProfilerExtractor.LibraryInfo? = null,
                                  postProcessor: ((File) -> Unit)? = null) :
  AbstractLazyCachingExtractor<AsyncProfilerExtractor.LibraryInfo>(libraryInfo, extraLibraryInfo, postProcessor) {

  override fun extract(source: AsyncProfilerExtractor.LibraryInfo): File {
    val path = candidatePaths(source.pathInJar).firstOrNull { source.classFromJar.getResource(it) != null }
               ?: throw ExecutionException("Cannot find ${source.pathInJar} in the jar of ${source.classFromJar.name}")
    val fileName = source.pathInJar.substringAfterLast('/')
    val target = File(directory, fileName)
    source.classFromJar.getResourceAsStream(path)!!.use { Files.copy(it, target.toPath(), StandardCopyOption.REPLACE_EXISTING) }
    target.setExecutable(true)
    LOG.info("extracted $path to $target")
    return target
  }

  private fun candidatePaths(pathInJar: String): List<String> {
    val platform = pathInJar.removePrefix("/binaries/").substringBefore('/')
    val name = pathInJar.substringAfterLast('/')
    val upstream = when (platform) {
      "linux" -> "/linux-x64/$name"
      "linux-aarch64" -> "/linux-arm64/$name"
      "macos" -> "/macos/${name.removeSuffix(".dylib")}.so"
      else -> null
    }
    return listOfNotNull(pathInJar, upstream)
  }

  companion object {
    private val LOG = Logger.getInstance(LazyCachingExtractorFromJar::class.java)
    private val directory: File by lazy { FileUtil.createTempDirectory("async-profiler", null, true) }
  }
}
