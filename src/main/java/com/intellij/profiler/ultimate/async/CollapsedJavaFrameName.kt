/*
 * Turns a stack element into a collapsed-stack frame name, so package com.foo, class Bar and
 * method baz give com/foo/Bar.baz, while non-Java elements keep their fullName().
 */
package com.intellij.profiler.ultimate.async

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.profiler.ultimate.model.JavaMethodCall

internal object CollapsedJavaFrameName : (BaseCallStackElement) -> String {

  override fun invoke(it: BaseCallStackElement): String = when (it) {
    is JavaMethodCall -> buildString {
      append(it.fullPackageName.replace('.', '/'))
      // The slash is added only when the package wrote text, so an empty package yields Bar.baz.
      if (isNotEmpty()) append('/')
      append(it.className)
      if (isNotEmpty()) append('.')
      append(it.methodName)
    }

    else -> it.fullName()
  }

}
