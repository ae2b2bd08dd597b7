package com.intellij.javascript.nodejs.debug

import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfileState
import com.intellij.javascript.debugger.CommandLineDebugConfigurator
import org.jetbrains.concurrency.Promise

/**
 * The state of a Node run that can also be started for debugging: the configurator (null for a plain run) adds the
 * debugger's options to the command line, and the result comes once the process has started.
 */
interface NodeDebuggableRunProfileState : RunProfileState {
  fun execute(configurator: CommandLineDebugConfigurator?): Promise<ExecutionResult>
}
