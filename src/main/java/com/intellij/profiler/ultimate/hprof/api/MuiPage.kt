/*
 * A page element whose size and label are fixed, while its data is produced lazily by producer,
 * which is called once with the page as its receiver.
 */
package com.intellij.profiler.ultimate.hprof.api

import com.intellij.profiler.ultimate.profilerMessage
import org.jetbrains.annotations.Nls

class MuiPage(
  val size: Int = 0,
  @Nls val text: String = profilerMessage("hprof.render.utils.modificators.undefined"),
  private val producer: MuiPage.() -> Array<out Any> = { emptyArray() },
) : MuiElement {
  val data: Array<out Any> by lazy { producer(this) }

  companion object {
    @JvmStatic
    val EMPTY = MuiPage()
  }
}
