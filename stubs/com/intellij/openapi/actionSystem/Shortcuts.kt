// Stand-in for the IntelliJ Platform: shortcuts (keyboard, mouse) and shortcut sets
package com.intellij.openapi.actionSystem

import javax.swing.KeyStroke

abstract class Shortcut

/**
 * This stub drops the second keystroke, so a two-stroke shortcut is registered on its first
 * keystroke alone.
 */
class KeyboardShortcut(val firstKeyStroke: KeyStroke, secondKeyStroke: KeyStroke?) : Shortcut() {
  override fun toString() = "$firstKeyStroke"
}

class MouseShortcut(val button: Int, val modifiers: Int, val clickCount: Int) : Shortcut()

interface ShortcutSet {
  val shortcuts: Array<Shortcut>
}

class CustomShortcutSet(vararg shortcuts: Shortcut) : ShortcutSet {
  constructor(vararg keyStrokes: KeyStroke) : this(*keyStrokes.map { KeyboardShortcut(it, null) }.toTypedArray())

  override val shortcuts: Array<Shortcut> = arrayOf(*shortcuts)

  companion object {
    @JvmField val EMPTY = CustomShortcutSet(*emptyArray<Shortcut>())
  }
}
