// Stand-in for the IntelliJ Platform: executors (Run, executor groups), ExecutionException, ExecutionResult, Platform,
// JavaExecutionUtil and the run configuration parameter interfaces
package com.intellij.execution

import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import java.io.File
import java.io.IOException
import javax.swing.Icon

open class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
  constructor(cause: Throwable) : this(cause.message, cause)
}

/** A way to run a configuration (Run, or one of the profilers); plugin.xml registers them as `executor`s. */
abstract class Executor {
  abstract val id: String
  open val actionName: String get() = id
  open val toolWindowId: String get() = "Run"
  open val icon: Icon? get() = null

  override fun toString() = "Executor($id)"

  companion object {
    @JvmField val EXECUTOR_EXTENSION_NAME = ExtensionPointName<Executor>("com.intellij.executor")
  }
}

class DefaultRunExecutor : Executor() {
  override val id: String get() = EXECUTOR_ID
  override val actionName: String get() = "Run"

  companion object {
    const val EXECUTOR_ID = "Run"
  }
}

/** The settings of one executor of an [ExecutorGroup] (e.g. one profiler configuration). */
interface RunExecutorSettings {
  val id: String
  val actionName: String
  val icon: Icon? get() = null
  fun isApplicable(project: Project): Boolean = true
  fun canRun(profile: RunProfile): Boolean
}

/**
 * An executor that stands for a group of executors, one per registered [RunExecutorSettings], in the order of registration
 * (the child's id is the settings' id).
 */
abstract class ExecutorGroup<Settings : RunExecutorSettings> : Executor() {
  private val settings = LinkedHashMap<String, Settings>()
  private val children = LinkedHashMap<String, Executor>()

  @Synchronized fun getRegisteredSettings(executorId: String): Settings? = settings[executorId]

  @Synchronized fun childExecutors(): List<Executor> = children.values.toList()

  @Synchronized open fun registerSettings(settings: Settings) {
    this.settings[settings.id] = settings
    children[settings.id] = ProxyExecutor(settings, this)
  }

  @Synchronized open fun unregisterSettings(settings: Settings) {
    this.settings.remove(settings.id)
    children.remove(settings.id)
  }

  class ProxyExecutor(val settings: RunExecutorSettings, val group: ExecutorGroup<*>) : Executor() {
    override val id: String get() = settings.id
    override val actionName: String get() = settings.actionName
    override val icon: Icon? get() = settings.icon
    override val toolWindowId: String get() = group.toolWindowId
  }
}

interface ExecutionResult {
  val executionConsole: ExecutionConsole?
  val processHandler: ProcessHandler
}

class DefaultExecutionResult(override val executionConsole: ExecutionConsole?, override val processHandler: ProcessHandler) : ExecutionResult

enum class Platform(val fileSeparator: Char, val pathSeparator: Char) {
  WINDOWS('\\', ';'), UNIX('/', ':');

  companion object {
    @JvmStatic fun current(): Platform = if (SystemInfo.isWindows) WINDOWS else UNIX
  }
}

object JavaExecutionUtil {
  /**
   * An agent path the JVM accepts in `-agentpath:`/`-javaagent:`: [agentPath] itself if it has no spaces, else a copy of
   * the agent in the temp folder's [copyDirName]; null if it cannot be copied.
   */
  @JvmStatic
  fun handleSpacesInAgentPath(agentPath: String, copyDirName: String, agentPathPropertyKey: String?): String? {
    agentPathPropertyKey?.let(System::getProperty)?.let { return it }
    if (' ' !in agentPath) return agentPath
    val source = File(agentPath)
    val target = File(File(System.getProperty("java.io.tmpdir"), copyDirName), source.name)
    if (' ' in target.path) return null
    return try { source.copyTo(target, overwrite = true).path } catch (e: IOException) { null }
  }
}

interface CommonProgramRunConfigurationParameters {
  val project: Project
  var programParameters: String?
  var workingDirectory: String?
  var envs: MutableMap<String, String>
  var isPassParentEnvs: Boolean
}

interface CommonJavaRunConfigurationParameters : CommonProgramRunConfigurationParameters {
  var vmParameters: String?
  val runClass: String?
}
