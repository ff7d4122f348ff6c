/*
 * Shows a list of heap snapshot objects in a tree table and, beside it, tabs that load details for
 * the selected object on demand. The given objects go into an ObjectTreeTableModel, later batches
 * are appended through addResults, and each row's text comes from fragments cached per value,
 * which speed search and copy also use. Every detail tab is a LazyPanel that a tree selection
 * listener clears and enables, so the loaders only run while an instance row is selected. The
 * panel is registered under the view for disposal, and closing the tab disposes it.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.ide.TextCopyProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.profiler.api.AllocationSizeMetric
import com.intellij.profiler.api.ValueMetricPrinter
import com.intellij.profiler.api.ValueMetricPrinterWithOptionalUnits
import com.intellij.profiler.ui.JBRunnerClosableTabs
import com.intellij.profiler.ui.LazyPanel
import com.intellij.profiler.ui.applyDefaultBackground
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiSnapshot
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.ui.TreeSpeedSearch
import com.intellij.ui.components.JBTreeTable
import com.intellij.ui.tabs.TabInfo
import com.intellij.ui.tree.ui.DefaultTreeUI
import com.intellij.util.ui.NamedColorUtil
import com.intellij.util.ui.StatusText
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Component
import java.util.WeakHashMap
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.event.TreeSelectionEvent
import javax.swing.event.TreeSelectionListener
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.tree.TreePath
import org.jetbrains.annotations.Nls

internal class ObjectViewPanel<T : MuiType, I : MuiInstance>(
  internal val project: Project,
  internal val view: MemoryViewTopLevelComponent,
  @Nls override val tabName: String,
  val objects: List<*>,
  val snapshot: MuiSnapshot<T, I>,
  classToObject: (MuiType) -> List<MuiInstance> = NoInstancesOfClass
) : BorderLayoutPanel(), MemoryViewComponentTab.Closable, Disposable, DataProvider {

  internal val table: JBTreeTable
  /**
   * Caches text fragments per unwrapped row value, so rendering, speed search and copy build them
   * only once; weak keys let an entry go once nothing else references the value.
   */
  private val cache = WeakHashMap<Any, List<TextFragment>>()

  init {
    table = JBTreeTable(ObjectTreeTableModel(snapshot, objects, classToObject))
    // Sizes the numeric column from the width of a fifteen-character sample over half the view
    // width, clamped to 0.1..0.4. For a 100px sample in an 800px view this gives 100/400 = 0.25; a
    // zero-width view gives Infinity, which clamps to 0.4.
    val columnPreferredWidth = view.getFontMetrics(view.font).stringWidth("999,999,999,999")
    table.setColumnProportion((columnPreferredWidth / (view.width / 2f)).coerceAtLeast(0.1f).coerceAtMost(0.4f))
    table.tree.putClientProperty(DefaultTreeUI.LARGE_MODEL_ALLOWED, true)
    table.tree.isLargeModel = true
    // Keeps keyboard focus on the tree, so selection and speed search act on the tree side only.
    table.table.isFocusable = false
    table.table.emptyText.clear()
    applyDefaultBackground(table)
    table.tree.cellRenderer = ObjectTreeCellRenderer(this, table.tree)
    // Renderer for primitive long columns: values are right-aligned, and negative values are grey
    // and shown as the "not available" message.
    table.table.setDefaultRenderer(Long::class.javaPrimitiveType, object : DefaultTableCellRenderer() {

      private val metricPrinter: ValueMetricPrinter = ValueMetricPrinterWithOptionalUnits(ValueMetricPrinter.Default)

      init {
        horizontalAlignment = RIGHT
      }

      override fun getTableCellRendererComponent(
        table: JTable?,
        value: Any?,
        isSelected: Boolean,
        hasFocus: Boolean,
        row: Int,
        column: Int
      ): Component {
        val component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
        // The selection colour depends on whether the whole tree table has focus, not the inner
        // table, which is never focusable.
        component.background = if (isSelected) UIUtil.getTableSelectionBackground(this@ObjectViewPanel.table.hasFocus()) else table?.background
        component.foreground = if (value is Long && value < 0) NamedColorUtil.getInactiveTextColor() else UIUtil.getTableForeground(isSelected, this@ObjectViewPanel.table.hasFocus())
        return component
      }

      override fun setValue(value: Any?) {
        // Non-long values render as an empty string, and non-negative longs are printed as
        // allocation sizes with optional units.
        text = when (value) {
          is Long -> when {
            value < 0 -> profilerMessage("hprof.object.view.na")
            else -> metricPrinter.print(AllocationSizeMetric, value)
          }
          else -> ""
        }
      }
    })
    // Speed search matches the concatenated fragment text, which is the same text the copy action
    // uses.
    TreeSpeedSearch.installOn(table.tree, false) { path ->
      createTextFragments(path.lastPathComponent).joinToString("") { it.text }
    }

    installActions(table.tree, view, snapshot, TreePathValue)

    addToCenter(table)
    // Disposing the view also disposes this panel.
    Disposer.register(view, this)
  }

  val emptyText: StatusText
    get() = table.tree.emptyText

  fun elements(): Iterator<Any> {
    val model = table.model as ObjectTreeTableModel
    return ObjectValuesIterator(model)
  }

  /**
   * Expands the root and selects the first row only when the model was empty before the append, so
   * later batches leave the user's selection alone.
   */
  fun addResults(list: List<Any>) {
    val model = table.model as ObjectTreeTableModel
    val isEmptyModel = model.size == 0
    model.addAll(list)
    if (isEmptyModel) {
      table.tree.expandPath(TreePath(table.model.root))
      table.tree.setSelectionRow(0)
    }
  }

  /**
   * Calls removeTrailingLink first, then appends a MyLink row through addResults, so it also
   * expands and selects when the model was empty.
   */
  fun addTrailingLink(@Nls text: String, action: () -> Unit) {
    removeTrailingLink()
    addResults(listOf(MyLink(text, action)))
  }

  fun removeTrailingLink() {
    val model = table.model as ObjectTreeTableModel
    model.removeLastIf(IsLink)
  }

  fun count(): Int = (table.model as ObjectTreeTableModel).size

  internal fun createTextFragments(value: Any?): List<TextFragment> {
    // Wrapper nodes are unwrapped so that wrapped and bare values share one cache entry; null maps
    // to the Null sentinel.
    val v = (if (value is ObjectTreeTableModel.Wrapper) value.value else value) ?: Null
    return cache.computeIfAbsent(v) { createTextFragments(it, snapshot) }
  }

  /**
   * Null when nothing is selected or the selected row does not hold an instance.
   */
  internal val selectedValue: MuiInstance?
    get() {
      val selectionPath = table.tree.selectionPath ?: return null
      val lastPathComponent = selectionPath.lastPathComponent ?: return null
      val value = lastPathComponent.tryUnwrapOrSelf()
      return value.getMuiInstanceOrNull()
    }

  /**
   * Builds five lazily loaded tabs. Each tab starts disabled and has its own selection Listener,
   * so a loader only runs after an instance row is selected. Each tab is registered under the view
   * for disposal.
   */
  override fun createRightComponent(): JComponent {
    val tabs = JBRunnerClosableTabs(project, view)
    val autoload = snapshot.isAutoload

    LazyPanel(project, profilerMessage("hprof.action.open.shortest.paths"), isAutoloadEnable = autoload) {
      // The `!!` relies on the tab being enabled only while selectedValue is non-null.
      val paths = snapshot.getShortestPaths(selectedValue!!.id, it)
      // Called after the snapshot query so that a tab disposed during a long load throws
      // ProcessCanceledException instead of building a panel.
      cancelIfDisposed(this)
      ReverseReferencePanel.ShortestPaths(view, snapshot, paths, this)
    }.apply {

      isEnabled = false
      table.tree.selectionModel.addTreeSelectionListener(Listener(this))
      Disposer.register(view, this)

      tabs.addTab(
        TabInfo(this).setText(profilerMessage("hprof.tab.shortest.paths")))
    }

    LazyPanel(project, profilerMessage("hprof.action.open.references"), isAutoloadEnable = autoload) {
      // Asks for at most 1000 reverse references of the selected instance.
      snapshot.getReverseReferences(checkNotNull(selectedValue) { "selected null value" }.id, 1000, it)
      cancelIfDisposed(this)
      ReverseReferencePanel.Simple(view, snapshot, selectedValue, this)
    }.apply {

      isEnabled = false
      table.tree.selectionModel.addTreeSelectionListener(Listener(this))
      Disposer.register(view, this)

      tabs.addTab(
        TabInfo(this).setText(profilerMessage("hprof.tab.references")))
    }

    LazyPanel(project, profilerMessage("hprof.action.open.dominators"), isAutoloadEnable = autoload) {
      snapshot.getDominator(checkNotNull(selectedValue) { "selected null value" }.id, it)
      cancelIfDisposed(this)
      ReverseReferencePanel.Dominators(view, snapshot, selectedValue, this)
    }.apply {
      isEnabled = false
      table.tree.selectionModel.addTreeSelectionListener(Listener(this))
      Disposer.register(view, this)

      tabs.addTab(
        TabInfo(this).setText(profilerMessage("hprof.tab.dominators")))
    }

    // The retained objects and retained dominators tabs use the same action label and differ only
    // in their loader and tab title.
    LazyPanel(project, profilerMessage("hprof.action.open.retained.objects"), isAutoloadEnable = autoload, loader = RetainedObjectsSunburstLoader(this)).apply {
      isEnabled = false
      table.tree.selectionModel.addTreeSelectionListener(Listener(this))
      Disposer.register(view, this)

      tabs.addTab(
        TabInfo(this).setText(profilerMessage("hprof.tab.retained.objects")))
    }

    LazyPanel(project, profilerMessage("hprof.action.open.retained.objects"), isAutoloadEnable = autoload, loader = RetainedDominatorsLoader(this)).apply {
      isEnabled = false
      table.tree.selectionModel.addTreeSelectionListener(Listener(this))
      Disposer.register(view, this)

      tabs.addTab(
        TabInfo(this).setText(profilerMessage("hprof.tab.retained.dominators")))
    }

    return tabs
  }

  /**
   * The panel itself serves as the center component, with the tree table filling it.
   */
  override fun createCenterComponent(): JComponent = this

  internal fun cancelIfDisposed(disposable: Disposable) {
    if (Disposer.isDisposed(disposable)) {
      throw ProcessCanceledException()
    }
  }

  /**
   * Disposes through Disposer, which calls dispose below and also drops the registration under the
   * view.
   */
  override fun onClose() {
    Disposer.dispose(this)
  }

  override fun dispose() {
    removeAll()
  }

  /**
   * Only the copy provider is supplied; every other data id gets null.
   */
  override fun getData(dataId: String): Any? {
    if (PlatformDataKeys.COPY_PROVIDER.`is`(dataId)) {
      return object : TextCopyProvider() {
        override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

        override fun getTextLinesToCopy(): Collection<String>? {
          val selectionPath = table.tree.selectionPath ?: return null
          val value = selectionPath.lastPathComponent
          val textFragments = createTextFragments(value)
          // Rows with no text fragments copy nothing.
          if (textFragments.isEmpty()) {
            return null
          }
          val sb = StringBuilder()
          sb.append(textFragments.joinToString("") { it.text })
          // While the registry key is off (its default here is false), the hex id of an instance
          // or type is appended; for example, id 255 gives " 0xff".
          if (!Registry.`is`("idea.profiler.hprof.show.objectAddress", false)) {
            when (val v = value.tryUnwrapOrSelf()) {
              is MuiInstance -> sb.append(" 0x${java.lang.Long.toHexString(v.id)}")
              is MuiType -> sb.append(" 0x${java.lang.Long.toHexString(v.id)}")
            }
          }
          return listOf(sb.toString())
        }
      }
    }
    return null
  }

  /**
   * Clears the panel on every selection change and enables it only for instance rows. With
   * autoload on, loading is then scheduled through loadLater(false).
   */
  private class Listener(val lazyPanel: LazyPanel<*>) : TreeSelectionListener {
    override fun valueChanged(e: TreeSelectionEvent?) {
      val path = e?.path
      val lastPathComponent = path?.lastPathComponent
      val value = if (e != null && path != null && lastPathComponent != null) {
        lastPathComponent.tryUnwrapOrSelf().getMuiInstanceOrNull()
      }
      else null
      lazyPanel.clear()
      lazyPanel.isEnabled = value != null
      if (lazyPanel.isAutoloadEnable) lazyPanel.loadLater(false)
    }
  }

  // Cache key used in place of null values
  private val Null = Any()

  /**
   * Row appended by addTrailingLink that holds the link text and its action; active starts as
   * true.
   */
  class MyLink(@Nls val text: String, val action: () -> Unit) {
    var active = true
  }

}
