package com.intellij.profiler.ultimate.async.extractor

import com.intellij.execution.ExecutionException
import com.intellij.execution.Platform
import com.intellij.openapi.application.PathManager
import com.intellij.profiler.ultimate.async.ideaAsyncProfilerMessage
import java.io.File
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.exists
import one.profiler.AsyncProfiler

object AsyncProfilerExtractor {
    /**
     * An explicit libPath skips the platform check; without one, null is returned when the local
     * platform is not listed for ASYNC_PROFILER, and the agent path is resolved for the local
     * machine otherwise.
     */
    fun getAsyncProfilerInstance(libPath: String? = null): AsyncProfiler? {
        if (libPath == null && AgentPlatform.local() !in AsyncProfilerLibrary.ASYNC_PROFILER.availablePlatforms) return null
        return AsyncProfiler.getInstance(libPath ?: getNativeAgentPath())
    }

    data class LibraryInfo(val pathInJar: String, val classFromJar: Class<*>)

    @Throws(ExecutionException::class)
    fun getLibraryForLocal(library: AsyncProfilerLibrary): LibraryInfo = getLibrary(library, AgentPlatform.local())

    @Throws(ExecutionException::class)
    internal fun getLibrary(library: AsyncProfilerLibrary, agentPlatform: AgentPlatform): LibraryInfo {
        /**
         * Fails with a user-facing message instead of building a jar path for a platform the
         * library does not list.
         */
        if (agentPlatform !in library.availablePlatforms) {
            throw ExecutionException(ideaAsyncProfilerMessage("idea.platform.unsupported.for.library.error.message", library.libraryName, agentPlatform.readableName))
        }
        return LibraryInfo(binaryRelativePathInJar(library, agentPlatform), AsyncProfiler::class.java)
    }

    /**
     * A null Platform means the local machine, as in AgentPlatform.from.
     */
    fun fileNameWithExtension(library: AsyncProfilerLibrary, platform: Platform?) = fileNameWithExtension(library, AgentPlatform.from(platform))

    fun getJattachPath(): String = getLibraryPath(AsyncProfilerLibrary.JATTACH)
    fun getLibDbghelpPath(): String = getLibraryPath(AsyncProfilerLibrary.DBGHELP)
    fun getLibJniSymbolsResolver(): String = getLibraryPath(AsyncProfilerLibrary.JNI_SYMBOLS_RESOLVER)
    fun getNativeAgentPath(platform: Platform? = null): String = getLibraryPath(AsyncProfilerLibrary.ASYNC_PROFILER, platform)
    /**
     * For example, ASYNC_PROFILER on LINUX_AARCH64 gives
     * "/binaries/linux-aarch64/<libraryName>.so", and both macOS platforms give a path under
     * "/binaries/macos/".
     */
    private fun binaryRelativePathInJar(library: AsyncProfilerLibrary, agentPlatform: AgentPlatform): String {
        val osPart = agentPlatform.platformName
        return "/binaries/$osPart/${fileNameWithExtension(library, agentPlatform)}"
    }

    /**
     * A non-null file selects file-based extraction, and the jar-based library info is ignored in
     * that case.
     */
    internal fun createExtractor(
        file: File?,
        libraryInfo: LibraryInfo,
        extraFile: File? = null,
        extraLibraryInfo: LibraryInfo? = null,
        postProcessor: ((File) -> Unit)? = null
    ): AbstractLazyCachingExtractor<*> =
        if (file != null) {
            LazyCachingExtractorFromFile(file, extraFile, postProcessor)
        } else {
            LazyCachingExtractorFromJar(libraryInfo, extraLibraryInfo, postProcessor)
        }

    private fun getExtractor(library: AsyncProfilerLibrary, platform: AgentPlatform): AbstractLazyCachingExtractor<*> {
        // The key is "<libraryName>-<platformName>". computeIfAbsent makes concurrent callers
        // share one extractor per key.
        return agentExtractors.computeIfAbsent("${library.libraryName}-${platform.platformName}", AgentExtractorFactory(library, platform))
    }

    private fun getLibraryPath(library: AsyncProfilerLibrary, platform: Platform? = null): String {
        // The system property overrides extraction. Libraries with no property name skip this
        // step.
        val propertyPath = getPathProperty(library)?.let(System::getProperty)
        if (propertyPath != null) {
            return propertyPath
        }

        return getExtractor(library, AgentPlatform.from(platform)).file.absolutePath
    }

    /**
     * Returns null when the IDE lib directory cannot be found or the file is absent. Path.of
     * ignores the empty arch segment returned for macOS, so those files sit directly under
     * async-profiler.
     */
    internal fun findFileInLib(library: AsyncProfilerLibrary, agentPlatform: AgentPlatform): File? {
        val libPath = getLibPath() ?: return null
        val archName = getArchNameInLib(agentPlatform)
        val libraryName = fileNameWithExtension(library, agentPlatform)
        return Path.of(libPath, "async-profiler", archName, libraryName)
            .takeIf { it.exists() }
            ?.toFile()
    }

    /**
     * Holds the extractor cache used by getExtractor, which lives for as long as this object does.
     */
    private val agentExtractors = ConcurrentHashMap<String, AbstractLazyCachingExtractor<*>>()
}

private const val PROFILER_AGENT_PATH_PROPERTY = "idea.async.profiler.agent.path"
private const val JATTACH_PATH_PROPERTY = "idea.async.profiler.jattach.path"
private const val DBGHELP_PATH_PROPERTY = "idea.async.profiler.dbghelp.path"
private const val JNI_SYMBOL_RESOLVER_PATH_PROPERTY = "idea.async.profiler.jniSymbolResolver.path"

/**
 * Only the four listed libraries can be overridden by a system property; every other library gets
 * null.
 */
internal fun getPathProperty(asyncProfilerLibrary: AsyncProfilerLibrary): String? = when (asyncProfilerLibrary) {
    AsyncProfilerLibrary.ASYNC_PROFILER -> PROFILER_AGENT_PATH_PROPERTY
    AsyncProfilerLibrary.JATTACH -> JATTACH_PATH_PROPERTY
    AsyncProfilerLibrary.DBGHELP -> DBGHELP_PATH_PROPERTY
    AsyncProfilerLibrary.JNI_SYMBOLS_RESOLVER -> JNI_SYMBOL_RESOLVER_PATH_PROPERTY
    else -> null
}

/**
 * Libraries without an extension keep their bare name. Otherwise the suffix follows the OS, and
 * OTHER_LOCAL throws IllegalStateException through error().
 */
internal fun fileNameWithExtension(asyncProfilerLibrary: AsyncProfilerLibrary, agentPlatform: AgentPlatform): String {
    if (!asyncProfilerLibrary.hasExtension) {
        return asyncProfilerLibrary.libraryName
    }
    return when (agentPlatform) {
        AgentPlatform.MACOS_X64, AgentPlatform.MACOS_M1 -> {
            "${asyncProfilerLibrary.libraryName}.dylib"
        }

        AgentPlatform.LINUX_X64, AgentPlatform.LINUX_AARCH64 -> {
            "${asyncProfilerLibrary.libraryName}.so"
        }

        AgentPlatform.WINDOWS_X64, AgentPlatform.WINDOWS_AARCH64 -> {
            "${asyncProfilerLibrary.libraryName}.dll"
        }

        AgentPlatform.OTHER_LOCAL -> error(
            ideaAsyncProfilerMessage(
                "idea.platform.unsupported.for.library.error.message",
                asyncProfilerLibrary.libraryName,
                agentPlatform.readableName
            )
        )
    }
}

/**
 * A null platform means the local machine. x86_64 maps to "amd64" and arm to "aarch64" on both
 * Linux and Windows.
 */
internal fun getArchNameInLib(agentPlatform: AgentPlatform?): String {
    val platform = agentPlatform ?: AgentPlatform.local()
    return when (platform) {
        AgentPlatform.MACOS_X64, AgentPlatform.MACOS_M1 -> ""
        AgentPlatform.LINUX_X64, AgentPlatform.WINDOWS_X64 -> "amd64"
        AgentPlatform.LINUX_AARCH64, AgentPlatform.WINDOWS_AARCH64 -> "aarch64"
        AgentPlatform.OTHER_LOCAL -> error("Unknown architecture for platform ${platform.readableName}")
    }
}

/**
 * Any failure from PathManager becomes null, so findFileInLib reports "not found" instead of
 * throwing.
 */
internal fun getLibPath(): String? {
    return runCatching { PathManager.getLibPath() }.getOrNull()
}
