package com.intellij.javascript.nodejs.reference

import com.intellij.execution.target.value.TargetValue
import com.intellij.javascript.nodejs.execution.NodeTargetRun

/**
 * NODE_PATH of a Node run: the folders Node also searches for modules.
 */
object NodePathManager {
  const val NODE_PATH: String = "NODE_PATH"

  /**
   * Appends the local folder, as the target sees it, to NODE_PATH of the run: after the value already set on the
   * command line, or else the one of the run's environment data, joined with the target's path separator.
   */
  @JvmStatic
  fun appendNodePath(targetRun: NodeTargetRun, localPath: String) {
    val builder = targetRun.commandLineBuilder
    val previous: TargetValue<String> = builder.getEnvironmentVariable(NODE_PATH)
                                        ?: TargetValue.fixed(targetRun.envData.envs[NODE_PATH])
    val separator = targetRun.request.targetPlatform.platform.pathSeparator.toString()
    builder.addEnvironmentVariable(NODE_PATH, TargetValue.composite(listOf(previous, targetRun.path(localPath))) { values ->
      values.filter { !it.isNullOrEmpty() }.joinToString(separator)
    })
  }
}
