package com.intellij.profiler.ultimate.hprof.ui

import com.intellij.profiler.ultimate.hprof.api.MuiInstance
import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanel
import com.intellij.profiler.ultimate.hprof.ui.sunburst.SunburstPanelElement

/** An object in the sunburst of what an object retains, sized by its retained size. */
class RetainedObject(val instance: MuiInstance)
  : SunburstPanelElement("${instance.type.name} 0x${java.lang.Long.toHexString(instance.id)}", SunburstPanel.getColor(instance.type.name.orEmpty())) {
  init {
    size = instance.retainedSize ?: instance.instanceSize
    shortName = instance.type.shortName
  }
}
