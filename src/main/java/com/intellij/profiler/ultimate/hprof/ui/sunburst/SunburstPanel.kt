/*
 * Shows a heap snapshot as a sunburst diagram next to a list of the current center and its largest
 * children, with a breadcrumb trail of ancestors below and a navigation and zoom toolbar on the
 * left. Clicks on list rows, crumbs or diagram sections and the toolbar actions all set
 * `sunburst.center` first, then refresh the crumbs and list from it. User-driven moves also record
 * the element in the back/forward history. `updateDiagram` builds the model with `doCalculate` on
 * a pooled thread and applies it on the UI thread, where it resets the history. Subclasses supply
 * `doCalculate` and may add context-menu actions; `withModel` wraps a lambda instead.
 */
package com.intellij.profiler.ultimate.hprof.ui.sunburst

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.profiler.commonProfilerMessage
import com.intellij.profiler.ui.isZoomKeyDown
import com.intellij.profiler.ui.sunburst.Sunburst
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiSnapshot
import com.intellij.profiler.ultimate.hprof.api.MuiType
import com.intellij.ui.ComponentUtil
import com.intellij.ui.IdeBorderFactory
import com.intellij.ui.JBColor
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.PopupHandler
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.SideBorder
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.Magnificator
import com.intellij.ui.components.ZoomableViewport
import com.intellij.ui.components.breadcrumbs.Breadcrumbs
import com.intellij.ui.hover.ListHoverListener
import com.intellij.util.animation.Easing
import com.intellij.util.animation.JBAnimator
import com.intellij.util.containers.JBIterable
import com.intellij.util.ui.EDT
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.NamedColorUtil
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener
import java.awt.event.MouseWheelEvent
import java.awt.event.MouseWheelListener
import javax.swing.JList
import javax.swing.JScrollPane
import kotlin.math.pow

abstract class SunburstPanel<T : MuiType, I : MuiInstance>(val project: Project) : JBPanelWithEmptyText(BorderLayout()) {
  internal val sunburst: Sunburst<SunburstPanelElement> = Sunburst()
  private val breadcrumbs: Breadcrumbs = SunburstBreadcrumbs()
  private val list = JBList<SunburstPanelElement>()
  /**
   * Back/forward stack of centers; the back and forward toolbar actions move through it without
   * calling `add`, so the opposite direction stays available.
   */
  private val history = NavigationHistorySupport<SunburstPanelElement>()

  init {
    sunburst.thickness = DEFAULT_SIZE
    sunburst.background = JBColor { UIUtil.getEditorPaneBackground() }
    list.cellRenderer = MyRenderer()
    list.selectionModel = NoSelectionModel()
    list.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (e.button != MouseEvent.BUTTON1) return
        // Uses the row under the hover tracker rather than the click point; this relies on the
        // `ListHoverListener.DEFAULT` registration below.
        val index = ListHoverListener.getHoveredIndex(list)
        // Row 0 is treated as the current center, so clicking it moves up to the center's parent.
        // Other rows navigate into their element, but rows whose element has no parent are
        // ignored, and an out-of-range index does nothing.
        val element = when {
          index in 0 until list.model.size -> when {
            index == 0 -> sunburst.center?.parent
            index > 0 -> list.model.getElementAt(index)?.takeIf { it.parent != null }
            else -> null
          }
          else -> null
        }
        // The center is set first because the crumbs and list are derived from the new element;
        // the history entry is recorded last.
        if (element != null) {
          sunburst.center = element
          updateCrumbs(element)
          updateList(element)
          history.add(element)
        }
      }
    })
    ListHoverListener.DEFAULT.addTo(list)

    val splitter = OnePixelSplitter(false)
    splitter.divider.isOpaque = false
    splitter.firstComponent = SunburstZoomableViewport(sunburst)
    val pane = com.intellij.ui.ScrollPaneFactory.createScrollPane(list, true)
    pane.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
    splitter.secondComponent = pane
    // The diagram gets 60% of the width and the list the rest.
    splitter.proportion = 0.6f
    add(splitter, BorderLayout.CENTER)

    breadcrumbs.onSelect { crumb, _ ->
      if (crumb is SunburstPanelElement) {
        sunburst.center = crumb
        updateList(crumb)
        updateCrumbs(crumb)
        history.add(crumb)
      }
    }
    breadcrumbs.border = JBUI.Borders.customLineTop(NamedColorUtil.getBoundsColor())
    val breadcrumbsPane = com.intellij.ui.ScrollPaneFactory.createScrollPane(breadcrumbs, true)
    breadcrumbsPane.verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_NEVER
    // The vertical policy is already off, and disabling the horizontal bar keeps it from reacting
    // while the crumbs stay scrollable by their pane.
    breadcrumbsPane.horizontalScrollBar.isEnabled = false
    add(breadcrumbsPane, BorderLayout.SOUTH)

    // While the pointer is over a section, the list shows that section and its children; a null
    // section (pointer off any section) falls back to the current center.
    sunburst.onHover { section, _ -> updateList((section?.content ?: sunburst.center)) }
    sunburst.onSelect { section, event ->
      val element = if (sunburst.center !== section.content) section.content else section.content.parent
      if (element != null) {
        sunburst.center = element
        updateCrumbs(element)
        event.consume()
        history.add(element)
      }
    }

    val toolbar = ActionManager.getInstance().createActionToolbar("ProfilerSunburst", createActions(), false)
    toolbar.targetComponent = this
    toolbar.component.border = JBUI.Borders.compound(IdeBorderFactory.createBorder(SideBorder.RIGHT), toolbar.component.border)
    add(toolbar.component, BorderLayout.WEST)

    val listener = MyListener()
    listener.addTo(list)
    sunburst.addMouseListener(listener)
    sunburst.addMouseMotionListener(listener)
    sunburst.addMouseWheelListener(listener)
    sunburst.putClientProperty(Magnificator.CLIENT_PROPERTY_KEY, listener)

    // Builds a context menu for whatever element the producer finds at the popup point, and shows
    // nothing when there is no element or the subclass returns no actions.
    class MyPopup(val producer: (x: Int, y: Int) -> SunburstPanelElement?) : PopupHandler() {
      override fun invokePopup(comp: Component?, x: Int, y: Int) {
        val element = producer(x, y)
        if (element != null) {
          val actions = createPopupActions(element)
          if (actions.isNotEmpty()) {
            val popup = ActionManager.getInstance().createActionPopupMenu("SunburstPanel", DefaultActionGroup(actions)).component
            popup.show(comp, x, y)
          }
        }
      }
    }
    // On the diagram, the element is the content of the section under the point, if any.
    sunburst.addMouseListener(MyPopup { x, y -> sunburst.findSection(x, y)?.content })
    list.addMouseListener(MyPopup { x, y ->
      val index = list.locationToIndex(Point(x, y))
      when {
        index !in 0 until list.model.size -> null
        else -> {
          // Row 0, the center, is allowed even when it has no parent (for example, the root);
          // other parentless rows get no menu, matching the click rule above.
          list.model.getElementAt(index).takeUnless { index != 0 && it.parent == null }
        }
      }
    })
  }

  /**
   * Fills the list with `element` plus its children sorted by size, largest first, capped at 12
   * rows with an aggregated "others" row. A null element empties the list.
   */
  private fun updateList(element: SunburstPanelElement?) {
    if (element != null) {
      val values: MutableList<SunburstPanelElement> = mutableListOf<SunburstPanelElement>(element)
      val model = sunburst.model
      val size = model.getChildCount(element)
      for (i in 0..<size) {
        values.add(model.getChild(element, i))
      }
      val comparator: Comparator<SunburstPanelElement> = ElementSizeComparator<SunburstPanelElement>().reversed()
      @Suppress("SSBasedInspection")
      values.sortWith(comparator)
      // Example: a center with 14 children gives 15 values. The sizes at indices 11..14 (four
      // entries) are summed into "others", which is inserted at index 11, and the first 12 are
      // kept: the 11 largest plus "others".
      val limit = 12
      val shown = when {
        values.size > limit -> {
          val smaller = SunburstPanelElement(profilerMessage("hprof.sunburst.tree.others"))
          // The sum is taken before the insert, so it covers exactly the entries that the
          // `subList` cut will drop.
          smaller.size = (limit - 1..<values.size).sumOf { values[it].size }
          values.add(limit - 1, smaller)
          values.subList(0, limit)
        }
        else -> values
      }
      list.model = JBList.createDefaultListModel(shown)
    }
    else {
      list.model = JBList.createDefaultListModel<SunburstPanelElement>()
    }
  }

  private fun createActions(): DefaultActionGroup {
    val group = DefaultActionGroup()
    // One animator is shared by the three zoom actions. The curve maps 0.25 to 0.125 and 0.75 to 1
    // - 0.5²/2 = 0.875, so zoom starts and ends slowly.
    val animator = JBAnimator()
    // quadratic ease-in-out
    val curve = Easing { x -> if (x < 0.5) 2 * x * x else 1 - (-2 * x + 2).pow(2.0) / 2 }
    // Home jumps to the model root but, unlike clicks, records no history entry.
    group.add(object : DumbAwareAction(AllIcons.General.Reset) {
      override fun actionPerformed(e: AnActionEvent) {
        sunburst.model.root?.let {
          sunburst.center = it
          updateCrumbs(it)
          updateList(it)
        }
      }

      override fun update(e: AnActionEvent) {
        // Enabled only when a root exists and is not already the center.
        e.presentation.isEnabled = sunburst.model.root?.let { it != sunburst.center } ?: false
        e.presentation.setText(profilerMessage("hprof.action.sunburst.history.home", sunburst.model.root?.shortName ?: profilerMessage("hprof.object.view.na")))
      }

      override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
      }
    })
    group.add(object : DumbAwareAction(profilerMessage("hprof.action.sunburst.history.back"), null, AllIcons.Actions.Back) {
      override fun actionPerformed(e: AnActionEvent) {
        // History navigation updates the view but does not add to the history itself.
        history.prev?.let {
          sunburst.center = it
          updateCrumbs(it)
          updateList(it)
        }
      }

      override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = history.hasPrev()
      }

      override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
      }
    })
    group.add(object : DumbAwareAction(profilerMessage("hprof.action.sunburst.history.forward"), null, AllIcons.Actions.Forward) {
      override fun actionPerformed(e: AnActionEvent) {
        history.next?.let {
          sunburst.center = it
          updateCrumbs(it)
          updateList(it)
        }
      }

      override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = history.hasNext()
      }

      override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
      }
    })
    group.add(RestoreZoomAction(this, animator, curve, profilerMessage("hprof.action.sunburst.restore"), AllIcons.General.ActualZoom))
    group.add(ZoomInAction(animator, this, curve, commonProfilerMessage("ui.flamechart.actions.zoomIn"), AllIcons.General.ZoomIn))
    group.add(ZoomOutAction(animator, this, curve, commonProfilerMessage("ui.flamechart.actions.zoomOut"), AllIcons.General.ZoomOut))
    return group
  }

  private fun updateCrumbs(value: SunburstPanelElement?) {
    // Swing components are touched here, so callers off the UI thread fail fast.
    EDT.assertIsEdt()
    // Walks from `value` through successive elements produced by `CrumbParent`, then reverses the
    // sequence so the trail reads from the outermost element down to `value`.
    val iterable = JBIterable.generate(value, CrumbParent)
    breadcrumbs.setCrumbs(iterable.reversed())
  }

  fun updateDiagram(dump: MuiSnapshot<T, I>) {
    // `doCalculate` may be slow, so it runs off the UI thread.
    ApplicationManager.getApplication().executeOnPooledThread {
      val model = doCalculate(dump)
      // The results are applied back on the UI thread, which the assertion in `updateCrumbs`
      // requires.
      ApplicationManager.getApplication().invokeLater {
        sunburst.model = model
        sunburst.repaint()
        updateCrumbs(sunburst.center)
        updateList(sunburst.center)
        // Entries from the previous model are discarded, and the new center becomes the only
        // history entry.
        history.clear()
        sunburst.center?.let { history.add(it) }
      }
    }
  }

  abstract fun doCalculate(dump: MuiSnapshot<T, I>): SunburstPanelModel

  protected open fun createPopupActions(element: SunburstPanelElement): List<AnAction> {
    return emptyList()
  }

  private inner class MyListener : ListHoverListener(), MouseListener, MouseMotionListener, MouseWheelListener {
    /**
     * Drag anchor in shifted coordinates; it is non-null only between a left-button press and the
     * release.
     */
    private var startPoint: Point? = null

    override fun onHover(list: JList<*>, index: Int) {
      // A negative index means the pointer left the rows, so the diagram highlight and hand cursor
      // are cleared.
      if (index < 0) {
        sunburst.hovered = null
        list.cursor = Cursor.getDefaultCursor()
      }
      else {
        val element = list.model.getElementAt(index)
        if (element is SunburstPanelElement) {
          sunburst.hovered = sunburst.findSection(element)
          list.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        }
      }
      sunburst.repaint()
    }

    override fun mouseClicked(e: MouseEvent) = Unit

    override fun mousePressed(e: MouseEvent) {
      if (e.button == MouseEvent.BUTTON1) {
        // Adds the current shift so that later drags compute an absolute shift rather than a
        // delta.
        val shift = sunburst.shift()
        startPoint = Point(e.x + shift.x, e.y + shift.y)
      }
    }

    override fun mouseDragged(e: MouseEvent) {
      val point = startPoint
      if (point != null) {
        // Example: a press at (100,100) with shift (0,0), then a drag to (90,80), sets the shift
        // to (10,20), moving the diagram with the pointer.
        sunburst.shift(point.x - e.x, point.y - e.y)
        sunburst.getParent()?.repaint()
      }
    }

    override fun mouseReleased(e: MouseEvent) {
      startPoint = null
    }

    override fun mouseEntered(e: MouseEvent) = Unit

    override fun mouseExited(e: MouseEvent) = Unit

    override fun mouseMoved(e: MouseEvent) = Unit

    override fun mouseWheelMoved(e: MouseWheelEvent) {
      // Zooms only when the zoom key is held without Shift and the wheel actually moved. Scrolling
      // up (negative units) magnifies by 0.1 and scrolling down shrinks by 0.1, around the
      // pointer.
      if (!e.isShiftDown && e.unitsToScroll != 0 && isZoomKeyDown(e)) {
        val viewport = ComponentUtil.findParentByCondition(sunburst, IsZoomableViewport) as? ZoomableViewport
        viewport?.let {
          it.magnificationStarted(e.point)
          it.magnificationFinished(if (e.unitsToScroll < 0) 0.1 else -0.1)
        }
      }
    }
  }

  companion object {
    const val DEFAULT_SIZE: Double = 20.0

    fun <T : MuiType, I : MuiInstance> withModel(
      project: Project,
      block: (MuiSnapshot<T, I>) -> SunburstPanelModel
    ): SunburstPanel<T, I> = SunburstPanelWithModel(project, block)

    /**
     * Returns one shared color for names starting with `java` (which also matches `javax`), `sun.`
     * or `jdk.`, and for primitive arrays. Every other name gets the default color. Each color has
     * light and dark theme variants.
     */
    fun getColor(name: String): Color {
      val color = JBColor(0xFCDD95, 0xBF9F63)
      val java = JBColor(0xAAD8F2, 0x82ACC8)
      return when {
        name.startsWith("java") -> java
        name.startsWith("sun.") -> java
        name.startsWith("jdk.") -> java
        name.startsWith("byte[]") -> java
        name.startsWith("short[]") -> java
        name.startsWith("int[]") -> java
        name.startsWith("long[]") -> java
        name.startsWith("float[]") -> java
        name.startsWith("double[]") -> java
        name.startsWith("boolean[]") -> java
        name.startsWith("char[]") -> java
        else -> color
      }
    }
  }
}
