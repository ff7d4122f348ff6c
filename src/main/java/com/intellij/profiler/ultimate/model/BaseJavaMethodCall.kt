/*
 * Base model of a profiled Java method call, identified by package, class, method name and
 * optional JVM descriptor, which together drive equality, hashing and the printed name. Navigation
 * resolves the qualified class name to a PSI class inside a read action. It then narrows the
 * target to static initializers, constructors or same-named methods, using the descriptor only to
 * choose among overloads. When nothing matches, it falls back to the class itself.
 */
package com.intellij.profiler.ultimate.model

import com.intellij.debugger.engine.JVMNameUtil
import com.intellij.lang.jvm.JvmModifier
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiManager
import com.intellij.psi.util.ClassUtil
import com.intellij.util.containers.Interner
import com.intellij.profiler.ultimate.model.JmcFormatToolkit as FormatToolkit

abstract class BaseJavaMethodCall : BaseJavaCall() {
  override val isNavigatable = true

  abstract val fullPackageName: String
  abstract val className: String
  abstract val methodName: String
  abstract val inlined: Boolean
  /**
   * JVM method descriptor, compared with each candidate's JVM signature to pick among overloads
   * and part of equality.
   */
  abstract val formalDescriptor: String?
  abstract val argumentTypes: Array<String>?

  abstract fun copyWithCustomName(name: String): BaseJavaMethodCall

  /**
   * Example: package a.b, class C, method m, argument types [int, String] gives a.b.C.m(int,
   * String); null argument types append no parentheses.
   */
  override fun fullName(): String = buildString {
    append(StringUtil.getQualifiedName(fullPackageName, className))
    append(".", methodName, argumentTypesString())
  }

  /**
   * An empty array yields "()", while null yields an empty string.
   */
  fun argumentTypesString() = argumentTypes?.joinToString(
    METHOD_ARGS_SEPARATOR,
    "(", ")"
  ) ?: ""

  override fun toString(): String = fullName()

  /**
   * Returns null when the class cannot be resolved or has no containing file.
   */
  fun findVirtualFile(project: Project): VirtualFile? {
    return runReadAction {
      val cls = findContainingClass(project) ?: return@runReadAction null
      cls.containingFile?.virtualFile
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun calcNavigatables(project: Project): Array<NavigatablePsiElement> {
    // compute yields Array<out NavigatablePsiElement>, so the result is cast back to the declared
    // array type.
    return ReadAction.compute<Array<out NavigatablePsiElement>, RuntimeException> {
      val cls = findContainingClass(project)
                ?: return@compute emptyArray()
      val methods =
        if (this.methodName == "<clinit>") cls.initializers.filter { it.hasModifier(JvmModifier.STATIC) }.toTypedArray()
        else findNavigatableMethod(cls)

      when {
        methods.isEmpty() -> arrayOf(cls)
        else -> methods
      }
    } as Array<NavigatablePsiElement>
  }

  private fun findContainingClass(project: Project): PsiClass? {
    // Looks up the dotted qualified name and gives null when no class matches.
    return ClassUtil.findPsiClass(
      PsiManager.getInstance(project),
      StringUtil.getQualifiedName(fullPackageName, className),
      null,
      true
    )
  }

  @Suppress("UNCHECKED_CAST")
  protected open fun findNavigatableMethod(cls: PsiClass): Array<NavigatablePsiElement> {
    val methods =
      if (this.methodName == "<init>") cls.constructors
      else cls.findMethodsByName(this.methodName, false)
    // With no descriptor or a single candidate, every name match is returned. If the descriptor
    // matches none of several overloads, all are kept; an exception while computing signatures is
    // logged and likewise keeps all.
    if (this.formalDescriptor != null && methods.size > 1) {
      try {
        return (methods.filter { JVMNameUtil.getJVMSignature(it).getName(null) == this.formalDescriptor }
          .toTypedArray().takeIf(Array<*>::isNotEmpty)
               ?: methods) as Array<NavigatablePsiElement>
      }
      catch (e: Exception) {
        logger.error(e)
      }
    }
    return methods as Array<NavigatablePsiElement>
  }

  companion object {
    private const val METHOD_ARGS_SEPARATOR = ", "

    private val logger = Logger.getInstance(BaseJavaMethodCall::class.java)

    /**
     * Keeps only a parenthesized result from getParameters, strips the parentheses and splits on
     * ", ". Any other shape or an exception returns null. "()" yields a one-element array holding
     * an empty string.
     */
    fun signatureFromDescriptor(formalDescriptor: String, interner: Interner<String>? = null): Array<String>? {
      try {
        val argTypes: String = FormatToolkit.getParameters(formalDescriptor, false)
        if (argTypes.startsWith('(') && argTypes.endsWith(')')) {
          return argTypes.drop(1).dropLast(1).split(METHOD_ARGS_SEPARATOR).map {
            // With an interner, repeated type names share one String instance.
            tryIntern(it, interner)
          }.toTypedArray()
        }
      }
      catch (e: Exception) {
        logger.error(e)
      }
      return null
    }

    @JvmStatic
    fun simplifyGeneratedClassName(className: String): String {
      return when {
        className.contains("\$Lambda\$") -> className.substringBeforeLast("$")
        className.startsWith("LambdaForm\$") -> "LambdaForm"
        className.startsWith("\$Proxy") -> "\$Proxy"
        className.startsWith("GeneratedMethodAccessor") -> "GeneratedMethodAccessor"
        else -> className
      }
    }
  }

  /**
   * Uses the same four fields as equals, so calls differing only in inlined or argument types are
   * equal and hash alike.
   */
  override fun hashCode(): Int {
    var result = fullPackageName.hashCode()
    result = 31 * result + className.hashCode()
    result = 31 * result + methodName.hashCode()
    result = 31 * result + (formalDescriptor?.hashCode() ?: 0)
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is BaseJavaMethodCall) return false

    if (formalDescriptor != other.formalDescriptor) return false
    if (methodName != other.methodName) return false
    if (className != other.className) return false
    if (fullPackageName != other.fullPackageName) return false

    return true
  }
}

/**
 * With a null interner the string is returned unchanged.
 */
private fun tryIntern(s: String, interner: Interner<String>?): String = interner?.intern(s) ?: s
