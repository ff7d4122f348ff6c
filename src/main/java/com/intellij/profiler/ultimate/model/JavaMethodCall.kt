/*
 * Holds a Java method read from text as plain values; descriptor and argument types default to
 * null and inlined to false.
 */
package com.intellij.profiler.ultimate.model

/** A Java method read from text (collapsed stacks, DTrace). */
class JavaMethodCall(
  override val fullPackageName: String,
  override val className: String,
  override val methodName: String,
  override val formalDescriptor: String? = null,
  override val argumentTypes: Array<String>? = null,
  override val inlined: Boolean = false
) : BaseJavaMethodCall() {
  /**
   * The custom name replaces the class name while the package, method and other fields are kept.
   */
  override fun copyWithCustomName(name: String): BaseJavaMethodCall =
    JavaMethodCall(fullPackageName, name, methodName, formalDescriptor, argumentTypes, inlined)
}
