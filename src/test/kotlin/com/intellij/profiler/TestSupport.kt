package com.intellij.profiler

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.model.CallTreeNode
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.fail

/** A project in a fresh temporary folder. */
fun newTestProject(): Project = ProjectManager.getInstance().openProject(Files.createTempDirectory("profiler-test"))

/** Waits (up to 20 s) until [get], run on the EDT, gives a value. */
fun <T : Any> awaitOnEdt(what: () -> String = { "" }, get: () -> T?): T {
  repeat(400) {
    var value: T? = null
    SwingUtilities.invokeAndWait { value = get() }
    value?.let { return it }
    Thread.sleep(50)
  }
  fail<Unit>("timed out ${what()}")
  error("unreachable")
}

/** Each path of the tree as "frame;frame" to its total value. */
fun CallTreeNode<BaseCallStackElement>.paths(prefix: String = ""): Map<String, Long> = children.flatMap { child ->
  val path = prefix + child.data!!.call.fullName()
  listOf(path to child.value) + child.paths("$path;").toList()
}.toMap()
