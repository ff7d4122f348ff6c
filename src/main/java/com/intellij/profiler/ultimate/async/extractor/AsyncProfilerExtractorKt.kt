@file:JvmName("AsyncProfilerExtractorKt")

package com.intellij.profiler.ultimate.async.extractor

import com.intellij.openapi.application.PathManager
import com.intellij.profiler.ultimate.async.ideaAsyncProfilerMessage

private const val PROFILER_AGENT_PATH_PROPERTY = "idea.async.profiler.agent.path"
private const val JATTACH_PATH_PROPERTY = "idea.async.profiler.jattach.path"
private const val DBGHELP_PATH_PROPERTY = "idea.async.profiler.dbghelp.path"
private const val JNI_SYMBOL_RESOLVER_PATH_PROPERTY = "idea.async.profiler.jniSymbolResolver.path"

internal fun getPathProperty(asyncProfilerLibrary: AsyncProfilerLibrary): String? = when (asyncProfilerLibrary) {
    AsyncProfilerLibrary.ASYNC_PROFILER -> PROFILER_AGENT_PATH_PROPERTY
    AsyncProfilerLibrary.JATTACH -> JATTACH_PATH_PROPERTY
    AsyncProfilerLibrary.DBGHELP -> DBGHELP_PATH_PROPERTY
    AsyncProfilerLibrary.JNI_SYMBOLS_RESOLVER -> JNI_SYMBOL_RESOLVER_PATH_PROPERTY
    else -> null
}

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

internal fun getArchNameInLib(agentPlatform: AgentPlatform?): String {
    val platform = agentPlatform ?: AgentPlatform.local()
    return when (platform) {
        AgentPlatform.MACOS_X64, AgentPlatform.MACOS_M1 -> ""
        AgentPlatform.LINUX_X64, AgentPlatform.WINDOWS_X64 -> "amd64"
        AgentPlatform.LINUX_AARCH64, AgentPlatform.WINDOWS_AARCH64 -> "aarch64"
        AgentPlatform.OTHER_LOCAL -> error("Unknown architecture for platform ${platform.readableName}")
    }
}

internal fun getLibPath(): String? {
    return runCatching { PathManager.getLibPath() }.getOrNull()
}
