package com.intellij.profiler.ultimate.jfr.configuration

internal object JFRSimpleConfigurableOptionsTextFieldClosure2 : (List<String>) -> String {
  override fun invoke(options: List<String>): String = options.joinToString(",")
}
