package com.intellij.profiler.ultimate.welcome.actions

import com.intellij.profiler.ultimate.welcome.AttachGroup

/** The profilers that can attach to the process of the selected run tab. */
class RunProfileGroup : AttachGroup(RunTabAttachableProcess)
