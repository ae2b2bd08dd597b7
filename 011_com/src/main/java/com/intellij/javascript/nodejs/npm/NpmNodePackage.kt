package com.intellij.javascript.nodejs.npm

import com.intellij.execution.ExecutionException
import com.intellij.javascript.nodejs.execution.NodeTargetRun
import com.intellij.javascript.nodejs.util.NodePackage

/**
 * Runs a package manager package (npm, yarn) with the run's Node.
 */
object NpmNodePackage {
  /**
   * Puts the package's CLI script and then the commands at the head of the run's parameters, so that Node runs
   * `<cli.js> <commands...>` followed by what the run already had.
   */
  @JvmStatic
  @Throws(ExecutionException::class)
  fun configureNpmPackage(targetRun: NodeTargetRun, npmPackage: NodePackage, vararg commands: String) {
    val cliPath = NpmUtil.getValidNpmCliJsFilePath(npmPackage)
    val builder = targetRun.commandLineBuilder
    builder.addParametersAt(0, listOf(targetRun.path(cliPath)) + commands.map { com.intellij.execution.target.value.TargetValue.fixed(it) })
  }
}
