/*
 * Starts a child JVM from ChildApp once for the class and runs the Profiler tool window's jobs on
 * it: the process list and CPU load, CPU and memory charts, memory snapshots, thread dumps and
 * settings. The companion holds what the tests share: the child, a project, the tool window and
 * its Home tab, and a temp snapshot folder. That folder is swapped into the UI settings, and
 * stop() restores the old one and kills the child. Helpers build what the UI would: processList()
 * rebuilds the Home process model, event() makes action events that carry the project, capture()
 * and dumpThreads() fire those actions, and tab() waits for a tab by name prefix. A last test
 * checks the messages for a JVM that has ended.
 */
package com.intellij.profiler.ultimate.welcome

import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessInfo
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.profiler.CommonProfilerUISettings
import com.intellij.profiler.ProfilerToolWindowManager
import com.intellij.profiler.api.ProfileHistoryConfiguration
import com.intellij.profiler.api.ProfilerDumpDescriptor
import com.intellij.profiler.api.configurations.ProfilerConfigurationTypeBase
import com.intellij.profiler.api.configurations.ProfilerRunConfigurationsManager
import com.intellij.profiler.api.configurations.configurationType
import com.intellij.profiler.api.monitor.JavaProcessMonitor
import com.intellij.profiler.all
import com.intellij.profiler.awaitOnEdt
import com.intellij.profiler.newTestProject
import com.intellij.profiler.unsafe
import com.intellij.profiler.withNotifications
import com.intellij.profiler.ui.callusage.Percentage
import com.intellij.profiler.ultimate.JavaTargetProcess
import com.intellij.profiler.ultimate.getAllJavaProcesses
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.profiler.ultimate.hprof.ui.ClassHistogramPanel
import com.intellij.profiler.ultimate.jfr.configuration.JFRConfigurationState
import com.intellij.profiler.ultimate.settings.JVMProfilerConfigurable
import com.intellij.profiler.ultimate.welcome.actions.CaptureMemorySnapshot
import com.intellij.profiler.ultimate.welcome.actions.DumpThreads
import com.intellij.unscramble.ThreadDumpPanel
import java.awt.GraphicsEnvironment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.stream.Collectors
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.tree.TreePath
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** A class only the child JVM makes instances of. */
class ChildMarker

/** The JVM the tests look at: markers, a sleeping, a waiting and a busy thread; ends after args[0] seconds (120). */
object ChildApp {
  /**
   * The number of ChildMarker instances the child holds, which the heap histogram must show.
   */
  const val MARKERS = 777
  @JvmStatic fun main(args: Array<String>) {
    // markers is read again after the sleep, so the list and its instances stay reachable while
    // the tests dump the heap.
    val markers = List(MARKERS) { ChildMarker() }
    // Daemon threads don't keep the child alive once main returns.
    fun thread(name: String, run: () -> Unit) = Thread(run, name).apply { isDaemon = true }.start()
    // Sleeping gives the state TIMED_WAITING in a thread dump.
    thread("child-sleeper") { Thread.sleep(600_000) }
    // The latch is never counted down, so this thread waits for good in the state WAITING.
    thread("child-waiter") { CountDownLatch(1).await() }
    // Spins for about 20 ms (20_000_000 ns), then sleeps 30 ms, so the child shows roughly 40%
    // load on one core.
    thread("child-busy") { while (true) { val t = System.nanoTime(); while (System.nanoTime() - t < 20_000_000) Thread.onSpinWait(); Thread.sleep(30) } }
    // The companion passes no arguments, so the child lives 120 s.
    Thread.sleep((args.firstOrNull()?.toLong() ?: 120) * 1000)
    println(markers.size)
  }

  /**
   * The folders or jars that hold ChildApp and the Kotlin standard library, which the child needs
   * to run.
   */
  val classPath: String = listOf(ChildApp::class.java, KotlinVersion::class.java)
    .joinToString(File.pathSeparator) { File(it.protectionDomain.codeSource.location.toURI()).path }
}

/** The Profiler tool window's jobs on a JVM started beside it. */
class ProfilerToolWindowJobsTest {
  companion object {
    /**
     * The child runs on the same java executable as this JVM, and get() throws if that command is
     * unknown; the 64 MB heap cap is what the heap check relies on, and stderr is merged into
     * stdout.
     */
    val child: Process = ProcessBuilder(ProcessHandle.current().info().command().get(), "-Xmx64m", "-cp", ChildApp.classPath,
                                        ChildApp::class.java.name).redirectErrorStream(true).start()
    val pid = child.pid().toInt()
    val project = newTestProject()
    /** The tool window, made as with a display (the drop targets of its Home tab refuse a headless JVM), once AWT has started headless. */
    val window: ToolWindow = run {
      // Making a WelcomeScreenPanel first, whether or not that fails, has AWT start headless
      // before the field is changed.
      val headless = GraphicsEnvironment::class.java.getDeclaredField("headless").also { runCatching { WelcomeScreenPanel(project) } }
      val (base, offset) = unsafe.staticFieldBase(headless) to unsafe.staticFieldOffset(headless)
      // The field is written through unsafe: it is false while the tool window is made, and the
      // old value goes back in finally even if that throws.
      val was = unsafe.getObject(base, offset).also { unsafe.putObject(base, offset, false) }
      try { ProfilerToolWindowManager.getInstance(project).getToolWindow()!! } finally { unsafe.putObject(base, offset, was) }
    }
    /**
     * The tool window starts with one content, its Home tab; single fails otherwise.
     */
    val home = window.contentManager.contents.single()
    val folder = Files.createTempDirectory("snapshots")
    private val options = CommonProfilerUISettings.getInstance().state.snapshotOptions
    /**
     * Runs when the companion is made, so every snapshot in these tests lands in the temp folder;
     * stop() puts the old folder back.
     */
    private val oldFolder = options.folder.also { options.folder = folder.toString() }

    @AfterAll @JvmStatic
    fun stop() {
      // Killed at once; otherwise it would sleep out its 120 s.
      child.destroyForcibly()
      options.folder = oldFolder
      folder.toFile().deleteRecursively()
    }

    /** The process list as WelcomeScreenPanel.runProcessListUpdate makes it, once the child is in it. */
    fun processList() = awaitOnEdt(seconds = 60) {
      val current = ProcessHandle.current()
      // PIDs of this JVM's descendants, which mark rows as started from the current process.
      val children: Set<Int> = current.descendants().map { ProcessHandlePid(it) }.collect(Collectors.toSet())
      var attaches: List<MyProcess> = getAllJavaProcesses(null).asSequence()
        .distinctBy(TargetProcessPid)
        .sortedWith(ProcessNameComparator())
        .map(ProcessRowFactory(children, current.pid().toInt())).toList()
      if (CommonProfilerUISettings.getInstance().state.processOptions.filterDevelopmentTools) attaches = attaches.filter { !it.isDevelopmentTool }
      // Gives null until the child's pid is in the list, which keeps the wait going for up to 60
      // s; the rows become the model's locals.
      WelcomeScreenPanel.MyProcessModel().apply { locals = attaches }.takeIf { attaches.any { it.pid == pid } }
    }

    fun event(vararg data: Pair<String, Any>) =
      AnActionEvent(null, DataContext { id -> (data.toList() + (CommonDataKeys.PROJECT.name to project)).toMap()[id] }, "test", Presentation())

    /** The run tab's Capture Memory Snapshot on [process]. */
    fun capture(process: Process, name: String) = ActionManager.getInstance().getAction("Profiler.RunTab.CaptureMemorySnapshot")!!
      .actionPerformed(event(LangDataKeys.RUN_CONTENT_DESCRIPTOR.name to RunContentDescriptor(null, OSProcessHandler(process, name), JPanel(), name)))

    fun dumpThreads(process: JavaTargetProcess) = object : DumpThreads() {
      // Overriding getJavaProcess points the action at process without a selection in the process
      // list.
      override fun getJavaProcess(e: AnActionEvent) = process
    }.actionPerformed(event())

    fun tab(name: String) = awaitOnEdt(seconds = 60) {
      // The newest tab whose name starts with name; a null display name counts as empty.
      ProfilerToolWindowManager.getInstance(project).getToolWindow()?.contentManager?.contents?.lastOrNull { it.displayName.orEmpty().startsWith(name) }
    }
  }

  @Test
  fun `the process list shows the child JVM with its pid, name and CPU load, and its heap is read`() {
    val model = processList()
    // single fails if the child's row is missing or listed twice.
    val row = model.getChildren(model.root).filterIsInstance<MyProcess>().single { it.pid == pid }
    assertEquals(pid, model.getValueAt(row, WelcomeScreenPanel.MyColumns.PROCESS_ID.ordinal))
    assertEquals(ChildApp::class.java.name, row.displayName)
    // True because the child's pid is among this JVM's descendants.
    assertTrue(row.isStartedFromCurrentProcess)
    val cpu = CpuLoadHelper()
    // The first run on a fresh CpuLoadHelper gives null, and a later run on the same helper gives
    // loads; the 1.5 s sleep lies between them.
    assertNull(cpu.run(setOf(pid), 500))
    Thread.sleep(1500)
    model.cpus = cpu.run(setOf(pid), 500)!!
    // The busy thread must give a load above zero.
    assertTrue(model.cpus.getValue(pid) > 0.0, model.cpus.toString())
    val info = JavaProcessMonitor.connect(pid) { it.readInfo() } // what the CPU and memory tab charts
    // A max from 40 to 64 lets the reported limit come out below the flag, and more than 3 threads
    // means main plus the child's three.
    assertTrue(info.heapMemoryMax in 40L..64L && info.usedHeapMemory > 0 && info.threadCount > 3, info.toString()) // the child's -Xmx64m
  }

  @Test
  fun `the CPU and memory charts keep the time range chosen in their settings`() {
    val process = processList().locals.first { it.pid == pid }.process
    val tab = awaitOnEdt { CpuAndMemoryTab(process, "ChildApp") }
    // createActions is called by reflection; its first action group holds the time ranges.
    val group = CpuAndMemoryTab::class.java.getDeclaredMethod("createActions").apply { isAccessible = true }.invoke(tab) as DefaultActionGroup
    val ranges = group.getChildren(null).filterIsInstance<DefaultActionGroup>().first().getChildren(null).filterIsInstance<ToggleAction>()
    for (range in ranges) {
      range.setSelected(event(), true)
      // Selecting one range must leave it the only one selected.
      assertEquals(listOf(range.templatePresentation.text), ranges.filter { it.isSelected(event()) }.map { it.templatePresentation.text })
    }
    assertEquals(3, ranges.size)
    // Disposed on the EDT.
    SwingUtilities.invokeAndWait { Disposer.dispose(tab) }
  }

  @Test
  fun `Capture Memory Snapshot dumps the child's heap into a file named after it, opens it and lists it in Recent Snapshots on going back to Home, from which it can be removed`() {
    SwingUtilities.invokeAndWait { window.contentManager.setSelectedContent(home); window.component.addNotify() } // shown, as in its frame
    capture(child, "Child")
    // e.g. pid 4242 gives a tab whose name starts with "Child_4242_".
    val content = tab("Child_${pid}_")
    // At this point the temp folder holds only this dump; single fails on none or more.
    val dump = folder.toFile().listFiles()!!.single()
    assertEquals("hprof", dump.extension)
    val history = ProfileHistoryConfiguration.getInstance(project)
    // The newest history entry must be the dump.
    assertEquals(dump.absoluteFile, history.history().first().file)
    val markers = awaitOnEdt(seconds = 60) {
      // Column 0 holds the class and column 1 a Percentage, whose value is compared with the
      // instance count; null keeps the wait going.
      val table = all(content.component!!).filterIsInstance<ClassHistogramPanel<*, *>>().firstOrNull()?.table ?: return@awaitOnEdt null
      (0 until table.rowCount).firstOrNull { (table.getValueAt(it, 0) as MuiType).name == ChildMarker::class.java.name }
        ?.let { (table.getValueAt(it, 1) as Percentage).value }
    }
    // All 777 ChildMarker instances must be counted.
    assertEquals(ChildApp.MARKERS.toLong(), markers)
    SwingUtilities.invokeAndWait { window.contentManager.setSelectedContent(home) }
    val snapshots = all(home.component!!).filterIsInstance<WelcomeScreenPanel.MySnapshotTree>().single()
    // The first row of Recent Snapshots must be the dump.
    assertEquals(dump.absoluteFile, awaitOnEdt { (snapshots.getPathForRow(0)?.lastPathComponent as? ProfilerDumpDescriptor)?.file })
    history.remove(history.history().first()) // as the recent snapshot's "remove" does
    assertTrue(history.history().none { it.file == dump.absoluteFile })
    val processes = all(home.component!!).filterIsInstance<WelcomeScreenPanel.MyProcessesTree>().single() // Home's own process list
    // Waits up to 60 s for Home's own list to show the child.
    val row = awaitOnEdt(seconds = 60) { (processes.model as WelcomeScreenPanel.MyProcessModel).locals.firstOrNull { it.pid == pid } }
    SwingUtilities.invokeAndWait {
      processes.tree.selectionPath = TreePath(arrayOf(processes.model.root, row))
      // performWithUpdate runs the action's update before it performs, so the action sees the
      // selected row.
      ActionManager.performWithUpdate(processes.actions.getChildren(null).filterIsInstance<CaptureMemorySnapshot>().single(), processes, "test", null)
      processes.tree.clearSelection() // as the list's refresh may do before the dump is named
      // Undoes the addNotify done at the start.
      window.component.removeNotify()
    }
    // A tab named after the child's main class shows that the row selected when the action ran was
    // the one dumped.
    tab("ChildApp_${pid}_")
  }

  @Test
  fun `Dump Threads shows the child's threads with their states and stacks`() {
    dumpThreads(processList().locals.first { it.pid == pid }.process)
    // Threads are keyed by name.
    val threads = (tab("Threads of ChildApp").component as ThreadDumpPanel).threadDump.associateBy { it.name }
    val (sleeper, waiter) = threads.getValue("child-sleeper") to threads.getValue("child-waiter")
    // These match the sleeper and the latch waiter of ChildApp.
    assertEquals("TIMED_WAITING" to "WAITING", sleeper.javaThreadState to waiter.javaThreadState)
    assertTrue("java.lang.Thread.sleep" in sleeper.stackTrace && "CountDownLatch.await" in waiter.stackTrace, waiter.stackTrace)
  }

  @Test
  fun `settings list the profiler configurations, keep two of one type apart and refuse a snapshot folder that does not exist`() {
    val configurable = JVMProfilerConfigurable()
    val component = configurable.createComponent()
    // The page must have exactly one list.
    val list = all(component).filterIsInstance<JList<*>>().single()
    val manager = ProfilerRunConfigurationsManager.getInstance()
    val saved = manager.configurations
    // The list shows the manager's configurations in the same order.
    assertEquals(saved, (0 until list.model.size).map { list.model.getElementAt(it) })
    assertTrue(list.model.size >= 2)
    // Finds the only text field whose parent also holds a label with this text.
    fun field(label: String) = all(component).filterIsInstance<JTextField>().single { f -> f.parent.components.any { (it as? JLabel)?.text == label } }
    val jfr = saved.first { it is JFRConfigurationState } as JFRConfigurationState
    val before = jfr.displayName to jfr.startSetting
    try { // Add → Java Flight Recorder (its popup menu cannot show headless), renamed "JFR light", with Default
      JVMProfilerConfigurable::class.java.getDeclaredMethod("addConfiguration", ProfilerConfigurationTypeBase::class.java)
        .apply { isAccessible = true }.invoke(configurable, jfr.configurationType)
      field("Name:").text = "JFR light"
      all(component).filterIsInstance<JRadioButton>().single { it.text == "Default" }.doClick()
      configurable.apply()
      // The existing JFR configuration keeps its name and start setting, and the new one follows
      // it.
      assertEquals(listOf(before, "JFR light" to "default"), manager.configurations.filterIsInstance<JFRConfigurationState>().map { it.displayName to it.startSetting })
    }
    finally {
      // Restores the configurations even if an assertion fails.
      manager.setConfigurations(saved)
    }
    // The temp folder exists, but missing inside it does not.
    val missing = Files.createTempDirectory("gone").resolve("missing")
    field("Snapshot folder:").text = missing.toString()
    val error = assertThrows(ConfigurationException::class.java) { configurable.apply() }
    assertEquals("The snapshot folder $missing does not exist", error.message) // SnapshotFolderValidator's
    // The failed apply leaves the snapshot folder set to the temp folder.
    assertEquals(folder.toString(), options.folder)
  }

  @Test
  fun `a JVM that has ended gets messages, not dumps or charts`() {
    // true exits at once, so after waitFor the pid belongs to a process that has ended.
    val ended = ProcessBuilder("true").start().apply { waitFor() }
    // A JavaTargetProcess for the ended pid, with main class com.example.Gone.
    val gone = JavaTargetProcess(ProcessInfo(ended.pid().toInt(), "java Gone", "java", "Gone"), "com.example.Gone")
    withNotifications { notes ->
      dumpThreads(gone)
      capture(ended, "Gone")
      awaitOnEdt(seconds = 60) {
        // Gives Unit once both messages have arrived and null until then, so the wait goes on.
        Unit.takeIf { notes.map { it.content }.containsAll(listOf("Cannot dump the threads of com.example.Gone", "Cannot capture a memory snapshot of Gone")) }
      }
    }
    // Neither failure may leave a history entry named Gone.
    assertTrue(ProfileHistoryConfiguration.getInstance(project).history().none { it.file.name.startsWith("Gone") })
    val chartTab = awaitOnEdt(seconds = 60) { CpuAndMemoryTab(gone, gone.shortName) }
    // The chart tab's empty text must come to say that the charts cannot load.
    assertTrue(awaitOnEdt(seconds = 60) { chartTab.emptyText.text.takeIf { "Cannot load CPU and memory charts" in it } }.isNotEmpty())
    Disposer.dispose(chartTab)
  }
}
