/*
 * Wires actions into a memory-snapshot tree: it builds an action group with an open-in-new-tab
 * action and a go-to-declaration action, and shows that group as the tree's right-click popup.
 * Both actions read the current selection through the getValue callback. The helper at the end
 * turns a selected value into an instance. The open action adds an object panel to the view, while
 * navigation maps the selection to a PSI class or field.
 */
package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomShortcutSet
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.profiler.ultimate.profilerMessage
import com.intellij.profiler.ultimate.hprof.api.MuiField
import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.api.MuiRecord
import com.intellij.profiler.ultimate.hprof.api.MuiSnapshot
import com.intellij.profiler.ultimate.hprof.api.MuiStub
import com.intellij.profiler.ultimate.hprof.api.MuiTypes
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.ClassUtil
import com.intellij.ui.PopupHandler
import com.intellij.ui.treeStructure.Tree
import java.awt.Component
import java.awt.event.KeyEvent
import javax.swing.KeyStroke
import javax.swing.tree.TreePath

/**
 * The returned group is the same object the popup menu is built from on each right click, so
 * actions added to it later also appear there.
 */
fun Tree.installActions(view: MemoryViewTopLevelComponent, snapshot: MuiSnapshot<*, *>, getValue: (TreePath?) -> Any?): DefaultActionGroup {
  val tree = this
  val group = DefaultActionGroup()

  fun getSelectedValue(): MuiInstance? = getMuiInstanceOrNull(getValue(tree.selectionPath))

  group.add(object : DumbAwareAction(profilerMessage("hprof.action.open.new.tab")) {
    init {
      // Enter triggers this action while the tree has focus, with view as the parent disposable of
      // the binding.
      registerCustomShortcutSet(CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)), tree, view)
    }

    override fun actionPerformed(e: AnActionEvent) {
      // The non-null assertion relies on update disabling the action whenever the selection does
      // not resolve to an instance.
      val instance = getSelectedValue()!!

      view.addTab(ObjectViewPanel(view.project, view, tabNameFor(instance), listOf(instance), snapshot))
    }

    @NlsSafe
    private fun tabNameFor(instance: MuiInstance): String {
      // For a type with short name Foo and id 255 this gives Foo 0xff.
      return "${instance.type.shortName} ${String.format("0x%x", instance.id)}"
    }

    override fun update(e: AnActionEvent) {
      e.presentation.isEnabled = getSelectedValue() != null
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
      // Update runs on the EDT because it reads the Swing tree selection.
      return ActionUpdateThread.EDT
    }
  })

  group.add(object : GoToDeclaration() {
    init {
      registerCustomShortcutSet(tree, view)
    }

    override fun createNavigatables(project: Project): Array<NavigatablePsiElement> {
      val parent = getMuiInstanceOrNull(getValue(tree.selectionPath?.parentPath))
      val value = getValue(tree.selectionPath) ?: return emptyArray()
      if (value is MuiStub) {
        return emptyArray()
      }
      if (value is MuiInstance) {
        if (value.id < 0) {
          return emptyArray()
        }
        // When the selected instance is a class object, its own id is looked up as a type id, so
        // navigation lands on the described class rather than on the class type.
        val type = (if (value.type.id == snapshot.getIdOfType(MuiTypes.CLASS)) {
          snapshot.getTypeById(value.id)!!
        }
        else {
          value.type
        })
        val psiClass = ClassUtil.findPsiClass(PsiManager.getInstance(project), type.name!!) ?: return emptyArray()
        // In the reverse view, prefer the field of the selected record that refers to the parent
        return if (tree.getClientProperty(TreeActionProperties.REVERSE_VIEW) == true && parent != null && value is MuiRecord) {
          // Falls back to the class when the record has no field holding the parent; passing true
          // to findFieldByName also searches superclasses.
          val field = value.getValueField(parent) ?: return arrayOf(psiClass)
          val psiField = psiClass.findFieldByName(field.name, true)
          if (psiField == null) arrayOf(psiClass)
          else arrayOf(psiField)
        }
        else {
          arrayOf(psiClass)
        }
      }
      if (value is MuiField) {
        // A field is resolved against the instance in the parent row, with the same class-object
        // handling as above.
        val type = (if (parent!!.type.id == snapshot.getIdOfType(MuiTypes.CLASS)) {
          snapshot.getTypeById(parent.id)!!
        }
        else {
          parent.type
        })
        val psiField = ClassUtil.findPsiClass(PsiManager.getInstance(project), type.name!!)?.findFieldByName(value.name, true) ?: return emptyArray()
        return arrayOf(psiField)
      }
      return emptyArray()
    }
  })

  tree.addMouseListener(object : PopupHandler() {
    override fun invokePopup(comp: Component?, x: Int, y: Int) {
      val actionPopupMenu = ActionManager.getInstance().createActionPopupMenu("ProfilerPopup", group)
      actionPopupMenu.component.show(comp, x, y)
    }
  })
  return group
}

/**
 * Yields null for stubs, for other kinds of value and for negative ids; a field yields the
 * instance it references.
 */
fun getMuiInstanceOrNull(value: Any?): MuiInstance? {
  return when (value) {
    is MuiStub -> null
    is MuiInstance -> if (value.id >= 0) value else null
    is MuiField -> (value.value as? MuiInstance)?.let { if (it.id >= 0) it else null }
    else -> null
  }
}
