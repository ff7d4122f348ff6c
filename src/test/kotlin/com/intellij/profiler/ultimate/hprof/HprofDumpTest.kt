/*
 * Dumps the test JVM's own heap while companion fields keep known objects alive. It opens the dump
 * once through the HPROF provider and builds its UI, then checks the class histogram, retained
 * sizes, paging of long lists, dominators, tab closing, the sunburst list, the object view and the
 * summary. It also checks that non-HPROF input is refused. Dump and component are shared by all
 * tests, so a test that computes retained sizes or closes a tab leaves that state for the tests
 * after it. Swing work goes through edt or awaitOnEdt.
 */
package com.intellij.profiler.ultimate.hprof

import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.util.Disposer
import com.intellij.profiler.all
import com.intellij.profiler.awaitOnEdt
import com.intellij.profiler.dumpHeap
import com.intellij.profiler.api.Success
import com.intellij.profiler.newTestProject
import com.intellij.profiler.parseDump
import com.intellij.profiler.ui.callusage.Percentage
import com.intellij.profiler.ui.JBRunnerClosableTabs
import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiPage
import com.intellij.profiler.ultimate.hprof.api.MuiSnapshot
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.profiler.ultimate.hprof.api.collectArrayValues
import com.intellij.profiler.ultimate.hprof.api.collectObjects
import com.intellij.profiler.ultimate.hprof.impl.HprofArray
import com.intellij.profiler.ultimate.hprof.impl.HprofDump
import com.intellij.profiler.ultimate.hprof.impl.HprofObject
import com.intellij.profiler.ultimate.hprof.impl.HprofRecord
import com.intellij.profiler.ultimate.hprof.ui.ClassHistogramPanel
import com.intellij.profiler.ultimate.hprof.ui.ObjectViewPanel
import com.intellij.profiler.ultimate.hprof.ui.SummarySnapshotPanel
import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanel
import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanelElement
import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanelModel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBPanelWithEmptyText
import it.unimi.dsi.fastutil.longs.LongArrayList
import java.io.File
import java.nio.file.Files
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class HprofDumpTest {
  class Item(val n: Int, val label: String)
  class Leaf(val v: Int)
  class Holder(val leaves: Array<Leaf>)
  class Paged(val values: IntArray)

  companion object {
    const val N = 321
    const val M = 50
    /**
     * Holding these in a companion field keeps them reachable when the heap is dumped: N Items,
     * one Holder with M Leafs, and a Paged with 250 ints.
     */
    val keep = listOf(List(N) { Item(it, "item$it") }, Holder(Array(M) { Leaf(it) }), Paged(IntArray(250) { it }))
    val dir: File = Files.createTempDirectory("hprof-test").toFile()
    lateinit var file: File
    val project by lazy { newTestProject() }
    lateinit var top: JComponent

    @BeforeAll @JvmStatic
    fun dumpAndOpen() {
      val hprof = dumpHeap(File(dir, "heap.hprof"))
      // renameTo reports failure by returning false, which the assertion turns into a test error.
      file = File(dir, "heap.bin").also { assertTrue(hprof.renameTo(it)) } // found by its signature, not its name
      val data = open(file)
      // The component is built on the EDT.
      top = edt { data.createComponent(project, Disposer.newDisposable()) }
    }

    @AfterAll @JvmStatic
    fun clean() { dir.deleteRecursively() }

    fun open(file: File) = (parseDump<HProfDumpParserProvider>(project, file) as Success).data as HprofProfilerData

    /**
     * Runs the block through invokeAndWait and returns its result, and the cast lets a null result
     * through when T is nullable.
     */
    fun <T> edt(block: () -> T): T { var r: T? = null; SwingUtilities.invokeAndWait { r = block() }; @Suppress("UNCHECKED_CAST") return r as T }
    /**
     * Searches the component tree again on each read and takes the first histogram panel.
     */
    private val histogram get() = all(top).filterIsInstance<ClassHistogramPanel<*, *>>().first()
    /** The histogram row of [cls]: count, shallow size, retained size as the table shows them. */
    fun row(name: String): List<Long?> = edt {
      val t = histogram.table
      // Column 0 holds the type; columns 1 to 3 hold Percentage values, and a missing one gives
      // null. first throws if no row has this name.
      val r = (0 until t.rowCount).first { (t.getValueAt(it, 0) as MuiType).name == name }
      (1..3).map { (t.getValueAt(r, it) as Percentage?)?.value }
    }
  }

  /**
   * With N = 321, the expected count is 321 and the shallow size 321 * 24 = 7704 bytes.
   */
  @Test
  fun `histogram counts the instances of a class and their shallow size`() {
    // Item: 12-byte header (compressed class pointer) + int + reference, aligned to 8 = 24 bytes with or without compressed oops
    assertEquals(listOf(N.toLong(), N * 24L), row(Item::class.java.name).take(2))
  }

  @Test
  fun `retained sizes once calculated follow the dominator tree`() {
    // Retained size stays null until it is calculated.
    assertNull(row(Holder::class.java.name)[2])
    // The calculation runs on the shared snapshot, so every later row lookup sees retained sizes.
    histogram.snapshot.doCalculateRetainedSize(EmptyProgressIndicator())
    val (holder, array, leaf) = listOf(Holder::class.java.name, Leaf::class.java.name + "[]", Leaf::class.java.name).map(::row)
    // One Holder, one Leaf[] and M = 50 Leafs.
    assertEquals(listOf(1L, 1L, M.toLong()), listOf(holder[0], array[0], leaf[0]))
    assertEquals(holder[1]!! + array[1]!! + leaf[1]!!, holder[2]) // the holder retains its array and all its leaves
  }

  @Test
  fun `long lists are shown a hundred at a time, with one page for each further hundred holding just its part`() {
    val snapshot = histogram.snapshot as HprofDump
    val ids = LongArrayList()
    snapshot.forEachInstance(snapshot.getTypeByName(Item::class.java.name)!!) { ids.add(it.id) }
    /** Values shown, then each page's own values and pages. */
    fun shape(elements: Array<out Any>): List<Any> = listOf(elements.count { it !is MuiPage }) + elements.filterIsInstance<MuiPage>().map { shape(it.data) }
    // With 250 ids and a page size of 100, 100 values are shown directly, plus two sibling pages
    // holding 100 and 50 values each, with no nested pages.
    assertEquals(listOf(100, listOf(100), listOf(50)), shape(snapshot.collectObjects(ids.toLongArray().copyOf(250), 100)))
    // 200 ids leave exactly one further page, and 101 ids leave a page holding a single value.
    assertEquals(listOf(100, listOf(100)), shape(snapshot.collectObjects(ids.toLongArray().copyOf(200), 100)))
    assertEquals(listOf(100, listOf(1)), shape(snapshot.collectObjects(ids.toLongArray().copyOf(101), 100)))
    var paged: HprofObject? = null
    snapshot.forEachInstance(snapshot.getTypeByName(Paged::class.java.name)!!) { paged = it; true }
    val array = (paged as HprofRecord).getFieldValue("values") as HprofArray
    // A primitive array's 250 ints are paged the same way.
    assertEquals(listOf(100, listOf(100), listOf(50)), shape(snapshot.collectArrayValues(array, 100)))
  }

  @Test
  fun `biggest objects can be listed before anything else computed the dominators`() {
    // A separate dump object on the same file, loading only general info, so nothing the shared UI
    // computed is reused.
    val dump = HprofDump(file.toPath()).apply { loadGeneralInfo(null) }
    val dominators = ArrayList<HprofObject>()
    dump.getDominators(null) { dominators.add(it) }
    assertTrue(dominators.isNotEmpty())
    Disposer.dispose(dump)
  }

  @Test
  fun `right-hand tabs close with their close button`() {
    val tabs = all(top).filterIsInstance<JBRunnerClosableTabs>().first()
    val count = edt { tabs.tabCount }
    // Clicks the single button in the first tab's header, which must remove exactly one tab.
    edt { all(tabs.getTabComponentAt(0)).filterIsInstance<JButton>().single().doClick() }
    assertEquals(count - 1, edt { tabs.tabCount })
  }

  @Test
  fun `sunburst list sums the sizes of all the children it hides into others`() {
    // Children c1 to c14 have sizes 1 to 14, which sum to 105, the root's size.
    val root = SunburstPanelElement("root").apply { size = 105 }
    (1..14).forEach { n -> root.children.add(SunburstPanelElement("c$n").also { it.size = n.toLong(); it.parent = root }) }
    val panel = edt {
      object : SunburstPanel<MuiType, MuiInstance>(project) {
        /**
         * This doCalculate ignores the dump it gets and returns the hand-built tree.
         */
        override fun doCalculate(dump: MuiSnapshot<MuiType, MuiInstance>) = SunburstPanelModel(root)
      }
    }
    @Suppress("UNCHECKED_CAST") panel.updateDiagram(histogram.snapshot as MuiSnapshot<MuiType, MuiInstance>)
    val list = all(panel).filterIsInstance<JBList<SunburstPanelElement>>().single()
    // The list fills asynchronously, so an empty model maps to null and polling goes on.
    val shown = awaitOnEdt { (0 until list.model.size).map { list.model.getElementAt(it) }.takeIf { it.isNotEmpty() } }
    // Fourteen children give twelve entries, and the last of them stands for the smallest children
    // together.
    assertEquals(12, shown.size)
    assertEquals(1L + 2 + 3 + 4, shown.last().size) // c1..c4 hidden
  }

  @Test
  fun `object view shows an instance's fields`() {
    val view = edt {
      @Suppress("UNCHECKED_CAST") val h = histogram as ClassHistogramPanel<MuiType, *>
      h.openObjectView(h.snapshot.getTypeByName(Item::class.java.name)!!)
      all(top).filterIsInstance<ObjectViewPanel<*, *>>().last()
    }
    var tries = 0
    // Waits for up to 100 tries of 100 ms for all N Items to reach the view, then goes on
    // regardless.
    while (edt { view.count() } < N && tries++ < 100) Thread.sleep(100)
    val texts = edt {
      val model = view.table.tree.model
      // Takes whichever Item comes first, reads its n from the field texts, and requires its label
      // to be "item" plus that n.
      val item = model.getChild(model.root, 0)
      (0 until model.getChildCount(item)).map { i -> view.createTextFragments(model.getChild(item, i)).joinToString("") { it.text } }
    }
    val n = texts.firstNotNullOf { Regex("n = (\\d+)").matchEntire(it) }.groupValues[1]
    assertTrue("label = java.lang.String \"item$n\"" in texts, texts.toString())
  }

  @Test
  fun `summary has readable labels and lists every thread it counts`() {
    val text = edt { all(all(top).filterIsInstance<SummarySnapshotPanel>().single()).filterIsInstance<JTextArea>().single().text }
    // The digits on the Threads: line give the count, which must equal the number of lines that
    // start with a quoted name followed by tid=.
    val count = Regex("Threads: (.+)").find(text)!!.groupValues[1].filter(Char::isDigit).toInt()
    assertEquals(count, Regex("^\".*\" tid=", RegexOption.MULTILINE).findAll(text).count(), text)
    // The running test thread must be listed, and the text "!hprof." must not appear anywhere in
    // the summary.
    assertTrue("\"${Thread.currentThread().name}\" tid=" in text && "!hprof." !in text, text)
  }

  @Test
  fun `a file that is not HPROF is refused with a message`() {
    val file = File(dir, "text.hprof").apply { writeText("this is not a heap dump, just text") }
    // The content matches no signature, yet parseDump asserts that the HPROF provider was chosen,
    // and the result must be empty.
    val data = open(file)
    assertTrue(data.isEmpty())
    val text = edt { (data.createComponent(project, Disposer.newDisposable()) as JBPanelWithEmptyText).emptyText.text }
    // The message must be fully formatted, with no "{0}" placeholder left in it.
    assertTrue(text.contains("Unsupported heap dump format") && "{0}" !in text, text)
  }
}
