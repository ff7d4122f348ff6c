package com.intellij.profiler.sudo

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler

/**
 * Runs [command] as root through `sudo` (non-interactive: sudo must not need a password, or it has been given
 * recently), with the platform's process handling.
 */
class SudoProcessHandler(command: GeneralCommandLine) :
  OSProcessHandler(GeneralCommandLine(listOf("sudo", "-n") + command.getCommandLineList(null)).withRedirectErrorStream(false))
