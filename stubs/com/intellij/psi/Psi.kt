// Stand-in for the IntelliJ Platform: the Java PSI; there is no source model here, so lookups find nothing
package com.intellij.psi

import com.intellij.lang.jvm.JvmModifier
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
  val project: Project
  val containingFile: PsiFile?
  val navigationElement: PsiElement get() = this
  val originalElement: PsiElement get() = this
}

interface NavigatablePsiElement : PsiElement {
  fun navigate(requestFocus: Boolean)
  val name: String?
}

interface PsiFile : PsiElement {
  val virtualFile: VirtualFile?
  val name: String
}

interface PsiModifierListOwner : PsiElement {
  fun hasModifier(modifier: JvmModifier): Boolean
}

interface PsiMember : PsiModifierListOwner, NavigatablePsiElement {
}

interface PsiMethod : PsiMember
interface PsiField : PsiMember
interface PsiClassInitializer : PsiMember

interface PsiClass : PsiMember {
  val qualifiedName: String?
  val initializers: Array<PsiClassInitializer>
  val constructors: Array<PsiMethod>
  fun findMethodsByName(name: String, checkBases: Boolean): Array<PsiMethod>
  fun findFieldByName(name: String, checkBases: Boolean): PsiField?
}

class PsiManager private constructor(val project: Project) {
  companion object {
    /**
     * A new manager is made on each call, while the platform returns one per project.
     */
    @JvmStatic fun getInstance(project: Project): PsiManager = PsiManager(project)
  }
}

class JavaPsiFacade private constructor(val project: Project) {
  /**
   * Always null in this stub; the platform searches the scope.
   */
  fun findClass(qualifiedName: String, scope: com.intellij.psi.search.GlobalSearchScope): PsiClass? = null

  companion object {
    @JvmStatic fun getInstance(project: Project): JavaPsiFacade = JavaPsiFacade(project)
  }
}
