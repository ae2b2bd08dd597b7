/*
 * Optional hooks around the base debug command-line setup, for plain and Node target runs; the
 * defaults do nothing, and the message filter returns each string unchanged.
 */
package com.intellij.javascript.debugger

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import java.util.function.UnaryOperator

interface CommandLineDebugConfigurator {
  fun beforeBaseConfiguring(commandLine: GeneralCommandLine) {}
  fun afterBaseConfiguring(commandLine: GeneralCommandLine) {}
  fun createMessagesFilter(): UnaryOperator<String?> = UnaryOperator.identity()

  /**
   * The default adds nodeOptions as parameters, so an override that doesn't add them drops those
   * options.
   */
  fun beforeBaseConfiguring(targetRun: NodeTargetRun, nodeOptions: List<String>) {
    targetRun.commandLineBuilder.addParameters(nodeOptions)
  }

  fun afterBaseConfiguring(targetRun: NodeTargetRun) {}
}
