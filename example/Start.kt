// The start: does IntelliJ's part and no more. Sets up the stand-in application and a project for the current folder,
// shows the Profiler tool window (made by the factory plugin.xml registers), opens each snapshot file named on the
// command line as the tool window's Open Snapshot does, and with `--profile MAIN_CLASS CLASSPATH [PROFILER]` runs that
// class as a Java application under a configured profiler (the first one, IntelliJ Profiler, unless PROFILER names another).
import com.intellij.execution.application.ApplicationConfiguration
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.profiler.DefaultProfilerExecutorGroup
import com.intellij.profiler.actions.ImportProfilerResultAction
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.nio.file.Path
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

fun main(args: Array<String>) = SwingUtilities.invokeLater {
  val application = ApplicationManager.getApplication()
  val project = ProjectManager.getInstance().openProject(Path.of("").toAbsolutePath())
  val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Profiler")!!
  showFrame("Profiler", toolWindow.component).addWindowListener(object : WindowAdapter() {
    override fun windowClosing(e: WindowEvent) {
      application.saveSettings()
      exitProcess(0)
    }
  })
  val profile = args.indexOf("--profile")
  args.filterIndexed { i, _ -> profile < 0 || i < profile }.forEach { ImportProfilerResultAction.importProfilerDump(project, File(it)) }
  if (profile >= 0) {
    val (mainClass, classPath) = args.drop(profile + 1)
    val executors = DefaultProfilerExecutorGroup.getInstance()!!.childExecutors()
    val executor = args.getOrNull(profile + 3)?.let { name -> executors.find { it.actionName.contains(name, ignoreCase = true) } }
                   ?: executors.first()
    val configuration = ApplicationConfiguration(mainClass, project, mainClass, classPath)
    ExecutionEnvironmentBuilder.create(project, executor, configuration).buildAndExecute { descriptor ->
      if (descriptor != null) showFrame("Run: $mainClass", descriptor.component)
      else JOptionPane.showMessageDialog(null, "Cannot run $mainClass")
    }
  }
}

private fun showFrame(title: String, content: java.awt.Component) = JFrame(title).apply {
  defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
  contentPane.add(content)
  size = Dimension(1100, 750)
  isVisible = true
}
