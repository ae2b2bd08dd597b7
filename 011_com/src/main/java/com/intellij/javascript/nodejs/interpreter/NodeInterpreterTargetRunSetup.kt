/*
 * Declares an abstract per-target setup for running a Node interpreter, holding the target
 * environment request and an optional path mapper. Subclasses must supply command-line
 * configuration, while environment copying and process-handler creation have overridable defaults.
 */
package com.intellij.javascript.nodejs.interpreter

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.process.KillableProcessHandler
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.util.PathMapper

abstract class NodeInterpreterTargetRunSetup(val request: TargetEnvironmentRequest, val pathMapper: PathMapper?) {
  abstract fun configureCommandLine(targetRun: NodeTargetRun)
  open fun configureEnvironment(commandLineBuilder: TargetedCommandLineBuilder, envData: EnvironmentVariablesData) {
    // Copies every entry of the given variables into the builder unchanged, with no path mapping
    // or filtering.
    for ((key, value) in envData.envs) commandLineBuilder.addEnvironmentVariable(key, value)
  }

  /**
   * Defaults to the run's own handler factory, so subclasses override only when they need a
   * different handler.
   */
  open fun createProcessHandler(run: NodeTargetRun, process: Process, commandLine: TargetedCommandLine, environment: TargetEnvironment): KillableProcessHandler =
    run.createProcessHandlerByDefault(process, commandLine, environment)
}
