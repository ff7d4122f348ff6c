/*
 * Exposes a JMC frame as a Java method call for the profiler's call model. Every property is read
 * from the frame on each access rather than copied. Slashes in package names become dots, and a
 * missing package or line number becomes an empty string or -1.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.profiler.ultimate.model.BaseJavaMethodCall
import com.intellij.profiler.ultimate.model.JavaMethodCall
import org.openjdk.jmc.common.IMCFrame

/** A Java frame of a JFR stack trace. */
open class JFRMethodCall(val frame: IMCFrame, override val argumentTypes: Array<String>?) : BaseJavaMethodCall() {
  override val fullPackageName: String get() = frame.method.type.`package`?.name?.replace('/', '.') ?: ""
  override val className: String get() = frame.method.type.typeName
  override val methodName: String get() = frame.method.methodName
  override val inlined: Boolean get() = frame.type == IMCFrame.Type.INLINED
  override val formalDescriptor: String? get() = frame.method.formalDescriptor
  open val lineNumber: Int get() = frame.frameLineNumber ?: -1

  /**
   * The copy is a plain JavaMethodCall holding the custom name as its class name, so it no longer
   * refers to the frame or knows its line number.
   */
  override fun copyWithCustomName(name: String): BaseJavaMethodCall =
    JavaMethodCall(fullPackageName, name, methodName, formalDescriptor, argumentTypes, inlined)
}
