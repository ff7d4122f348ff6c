// Stand-in for the IntelliJ Platform: ExternalSystemProcessHandler (Gradle/Maven task runs; none are started here)
package com.intellij.openapi.externalSystem.service.execution

import com.intellij.execution.process.NopProcessHandler

open class ExternalSystemProcessHandler : NopProcessHandler()
