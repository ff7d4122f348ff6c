package com.intellij.profiler.api

import com.intellij.openapi.project.Project
import com.intellij.psi.NavigatablePsiElement

/** A frame of a call stack (a method, a native function...), the element of call trees. */
abstract class BaseCallStackElement {
  abstract fun fullName(): String

  /** Whether [calcNavigatables] can find source for this frame. */
  open val isNavigatable: Boolean get() = false

  /** The source elements of this frame; call in the background. */
  open fun calcNavigatables(project: Project): Array<NavigatablePsiElement> = emptyArray()

  override fun toString(): String = fullName()
}
