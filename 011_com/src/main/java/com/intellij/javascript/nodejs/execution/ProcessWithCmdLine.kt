package com.intellij.javascript.nodejs.execution

import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetedCommandLine

/**
 * A started Node process with the command line it was started with and the environment it runs in.
 */
class ProcessWithCmdLine(val processHandler: KillableProcessHandler,
                         val commandLine: TargetedCommandLine,
                         val environment: TargetEnvironment) {
  /** The command line as shown to the user, with the values the target sees. */
  val commandLinePresentation: String
    get() = commandLine.getCommandPresentation(environment)
}
