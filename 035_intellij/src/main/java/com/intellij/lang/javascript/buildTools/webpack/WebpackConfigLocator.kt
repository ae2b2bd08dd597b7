package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Finds the webpack config file of a project; the path, or null when it finds none. */
interface WebpackConfigLocator {
  fun detectConfig(project: Project): String?

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<WebpackConfigLocator> = ExtensionPointName.create("JavaScript.webpackConfigLocator")
  }
}
