// Stand-in for the IntelliJ Platform: JVMNameUtil (no PSI here, so no method is ever passed)
package com.intellij.debugger.engine

import com.intellij.psi.PsiMethod

fun interface JVMName {
  fun getName(process: Any?): String
}

object JVMNameUtil {
  @JvmStatic fun getJVMSignature(method: PsiMethod): JVMName = JVMName { throw UnsupportedOperationException("No PSI for ${method.name}") }
}
