package com.intellij.javascript.nodejs.interpreter.local

import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterTargetRunSetup

/**
 * Runs Node on this machine: nothing is uploaded or mapped, the interpreter's own path is the executable.
 */
class NodeLocalInterpreterTargetRunSetup(private val interpreter: NodeJsLocalInterpreter,
                                         private val options: NodeTargetRun.Options)
  : NodeInterpreterTargetRunSetup(LocalTargetEnvironmentRequest(), null) {

  override fun configureCommandLine(targetRun: NodeTargetRun) {
    val builder = targetRun.commandLineBuilder
    builder.setExePath(interpreter.interpreterSystemDependentPath)
    builder.ptyOptions = options.ptyOptions
  }
}
