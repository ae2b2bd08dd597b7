package com.intellij.javascript.testing.vitest

import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.target.TargetedCommandLineBuilder
import com.intellij.javascript.nodejs.execution.NodeTargetRun

// The Vitest run state reaches the target run's command line builder and environment in their accessor form.

internal fun NodeTargetRun.getCommandLineBuilder(): TargetedCommandLineBuilder = commandLineBuilder

internal fun NodeTargetRun.setEnvData(envData: EnvironmentVariablesData) {
  this.envData = envData
}
