package com.intellij.profiler.ultimate.async.extractor

import java.io.File
import java.util.function.Function

/**
 * Makes the extractor of [library] for [platform]: from the IDE's lib folder if the binary is there,
 * jattach from the PATH (e.g. Debian's `jattach` package), else from the jar.
 */
internal class AgentExtractorFactory(private val library: AsyncProfilerLibrary, private val platform: AgentPlatform) :
  Function<String, AbstractLazyCachingExtractor<*>> {
  override fun apply(key: String): AbstractLazyCachingExtractor<*> {
    val file = AsyncProfilerExtractor.findFileInLib(library, platform)
               ?: if (library == AsyncProfilerLibrary.JATTACH && platform == AgentPlatform.local())
                 findInPath(library.libraryName) else null
    return AsyncProfilerExtractor.createExtractor(file, AsyncProfilerExtractor.getLibrary(library, platform))
  }
}

private fun findInPath(name: String): File? =
  System.getenv("PATH").orEmpty().split(File.pathSeparatorChar).map { File(it, name) }.firstOrNull { it.canExecute() }
