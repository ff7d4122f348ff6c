// Stand-in for the IntelliJ Platform: ControlFlowException (marks exceptions that are not errors)
package com.intellij.openapi.diagnostic

interface ControlFlowException
