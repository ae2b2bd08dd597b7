/*
 * Adds Node.js debugging options either to a local GeneralCommandLine or to a target run. On the
 * target-run path it also records the binding for the debug port and notes whether the transformed
 * options contain an inspect option, which shouldUseInspectorProtocol then reports. Instances are
 * made only through new, which chooses the configurator from the port and the interpreter.
 */
package com.intellij.javascript.nodejs.debug

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.target.value.TargetValue
import com.intellij.javascript.debugger.CommandLineDebugConfigurator
import com.intellij.javascript.debugger.DebugPortConfigurator
import com.intellij.javascript.nodejs.NodeCommandLineUtil
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter

class NodeDebugCommandLineConfigurator private constructor(debugPort: Int, private val interpreter: NodeJsInterpreter)
  : DebugPortConfigurator(debugPort) {
  /**
   * Set only on the target-run path and stays null when just the local command line is configured.
   */
  var debugPortBinding: TargetValue<Int>? = null
    private set

  /**
   * Volatile so a value written while configuring is visible to threads that later read it; stays
   * true if only the local path runs.
   */
  @Volatile
  private var useInspectorProtocol = true

  override fun beforeBaseConfiguring(commandLine: GeneralCommandLine) {
    NodeCommandLineUtil.addNodeOptionsForDebugging(commandLine, emptyList<String>(), debugPort, true, interpreter, true)
  }

  override fun beforeBaseConfiguring(targetRun: NodeTargetRun, nodeOptions: List<String>) {
    debugPortBinding = targetRun.targetPortBinding(debugPort)
    val defaultSuspend = true
    val debugOptions = NodeCommandLineUtil.transformNodeOptionsForDebugging(nodeOptions, debugPort, true, interpreter, defaultSuspend)
    // A result of -1 means the transformed options hold no inspect option, so the flag turns
    // false.
    useInspectorProtocol = NodeCommandLineUtil.indexOfInspectOption(debugOptions) != -1
    targetRun.commandLineBuilder.addParameters(debugOptions)
  }

  fun shouldUseInspectorProtocol(): Boolean {
    return useInspectorProtocol
  }

  companion object {
    fun new(debugPort: Int, interpreter: NodeJsInterpreter?): CommandLineDebugConfigurator? {
      // A negative port means no debugging and yields null; with port 9229 and a null interpreter,
      // the plain DebugPortConfigurator.new(9229) is returned instead.
      return if (debugPort < 0) {
        null
      } else if (interpreter == null) {
        DebugPortConfigurator.new(debugPort)
      } else NodeDebugCommandLineConfigurator(debugPort, interpreter)
    }
  }
}
