// Stand-in for the IntelliJ Platform: ClassUtil (no PSI here: finds no class)
package com.intellij.psi.util

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiManager

object ClassUtil {
  @JvmStatic @JvmOverloads
  fun findPsiClass(manager: PsiManager, name: String, parent: PsiClass? = null, jvmCompatible: Boolean = false): PsiClass? = null

}
