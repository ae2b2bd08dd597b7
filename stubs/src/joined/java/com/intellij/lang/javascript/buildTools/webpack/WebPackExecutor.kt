// Stand-in for the program's webpack config evaluator (it runs the config in Node.js, which the tree does not hold): nothing is evaluated.
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType

class WebPackExecutor {
  val notifier = Notifier()

  /** The evaluated config of the file at [path]; here always the empty config, unstamped. */
  fun loadConfig(project: Project, path: String, timestamp: Long): StampedConfig = StampedConfig()

  class Notifier {
    /** Shows nothing. */
    fun notify(project: Project, message: String, type: MessageType, path: String) {}
  }
}
