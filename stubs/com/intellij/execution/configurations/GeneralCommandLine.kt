// Stand-in for the IntelliJ Platform: GeneralCommandLine and ParametersList (a command line started with ProcessBuilder)
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionException
import com.intellij.openapi.util.UserDataHolderBase
import java.io.File
import java.io.IOException
import java.nio.charset.Charset

open class GeneralCommandLine(command: List<String>) : UserDataHolderBase() {
  enum class ParentEnvironmentType { NONE, SYSTEM, CONSOLE }

  constructor(vararg command: String) : this(command.toList())

  var exePath: String = command.firstOrNull() ?: ""
  val parametersList: ParametersList = ParametersList().apply { addAll(command.drop(1)) }
  var workDirectory: File? = null
  /** Environment added to (or replacing, with [ParentEnvironmentType.NONE]) the parent's one. */
  val environment: MutableMap<String, String> = LinkedHashMap()
  var parentEnvironmentType: ParentEnvironmentType = ParentEnvironmentType.CONSOLE
  var charset: Charset = Charset.defaultCharset()
  var isRedirectErrorStream: Boolean = false

  fun addParameter(parameter: String) = parametersList.add(parameter)
  fun addParameters(vararg parameters: String) = parametersList.addAll(*parameters)
  fun addParameters(parameters: List<String>) = parametersList.addAll(parameters)
  fun withWorkDirectory(path: String?) = apply { workDirectory = path?.let(::File) }
  fun withWorkDirectory(dir: File?) = apply { workDirectory = dir }
  fun withEnvironment(env: Map<String, String>?) = apply { env?.let(environment::putAll) }
  fun withParentEnvironmentType(type: ParentEnvironmentType) = apply { parentEnvironmentType = type }
  fun withCharset(charset: Charset) = apply { this.charset = charset }
  fun withRedirectErrorStream(redirect: Boolean) = apply { isRedirectErrorStream = redirect }

  fun getCommandLineList(exeName: String? = null): List<String> = listOf(exeName ?: exePath) + parametersList.list

  /** The command line as one string, arguments with spaces quoted. */
  val commandLineString: String get() = getCommandLineList().joinToString(" ") { if (it.contains(' ') && !it.startsWith("\"")) "\"$it\"" else it }

  fun toProcessBuilder(): ProcessBuilder = ProcessBuilder(getCommandLineList()).apply {
    workDirectory?.let(::directory)
    // With CONSOLE or SYSTEM the child just inherits this JVM's environment through
    // ProcessBuilder. The platform builds the parent environment itself and for CONSOLE may load
    // the login shell's variables (as on macOS), so the environments can differ.
    if (parentEnvironmentType == ParentEnvironmentType.NONE) environment().clear()
    environment().putAll(this@GeneralCommandLine.environment)
    redirectErrorStream(isRedirectErrorStream)
  }

  @Throws(ExecutionException::class)
  open fun createProcess(): Process {
    if (exePath.isEmpty()) throw ExecutionException("Executable is not specified")
    workDirectory?.let { if (!it.isDirectory) throw ExecutionException("Cannot start process, the working directory '$it' does not exist") }
    return try {
      toProcessBuilder().start()
    }
    catch (e: IOException) {
      throw ExecutionException("Cannot run program \"$exePath\": ${e.message}", e)
    }
  }

  override fun toString() = commandLineString
}

/** The parameters of a command line (e.g. the VM options or program arguments of a Java one). */
class ParametersList {
  private val parameters = ArrayList<String>()

  val list: List<String> get() = parameters.toList()
  val isEmpty: Boolean get() = parameters.isEmpty()

  fun add(parameter: String) { parameters.add(parameter) }
  fun addAll(vararg parameters: String) { this.parameters.addAll(parameters) }
  fun addAll(parameters: List<String>) { this.parameters.addAll(parameters) }
  /** Adds the parameters of [string], split at spaces outside double quotes. */
  fun addParametersString(string: String?) { if (string != null) parameters.addAll(parse(string)) }

  override fun toString() = parameters.toString()

  companion object {
    @JvmStatic fun parse(string: String): List<String> {
      val result = ArrayList<String>()
      val current = StringBuilder()
      var inQuotes = false
      var any = false
      for (c in string) {
        when {
          c == '"' -> { inQuotes = !inQuotes; any = true }
          c.isWhitespace() && !inQuotes -> { if (any) result.add(current.toString()); current.setLength(0); any = false }
          else -> { current.append(c); any = true }
        }
      }
      if (any) result.add(current.toString())
      return result
    }
  }
}
