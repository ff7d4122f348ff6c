package com.intellij.profiler.ultimate.model

import org.openjdk.jmc.common.util.FormatToolkit

/** JMC's reading of method descriptors' parameters, which JMC 9 keeps private in [FormatToolkit]. */
internal object JmcFormatToolkit {
  private val getParameters = FormatToolkit::class.java.getDeclaredMethod("getParameters", String::class.java, Boolean::class.javaPrimitiveType)
    .apply { isAccessible = true }

  /** "(int, String)" for "(ILjava/lang/String;)V" (with packages if [qualified]). */
  fun getParameters(descriptor: String, qualified: Boolean): String = getParameters.invoke(null, descriptor, qualified) as String
}
