package com.intellij.javascript.debugger

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.javascript.nodejs.execution.NodeTargetRun

/**
 * Debugging on a known port when nothing more is known of the process: Node is asked to open its inspector on the
 * port and to wait there before the first line.
 */
open class DebugPortConfigurator(val debugPort: Int) : CommandLineDebugConfigurator {
  override fun beforeBaseConfiguring(commandLine: GeneralCommandLine) {
    commandLine.addParameter(inspectOption())
  }

  override fun beforeBaseConfiguring(targetRun: NodeTargetRun, nodeOptions: List<String>) {
    targetRun.commandLineBuilder.addParameter(inspectOption())
    targetRun.commandLineBuilder.addParameters(nodeOptions)
  }

  private fun inspectOption(): String = "--inspect-brk=$debugPort"

  companion object {
    @JvmStatic
    fun new(debugPort: Int): CommandLineDebugConfigurator = DebugPortConfigurator(debugPort)
  }
}
