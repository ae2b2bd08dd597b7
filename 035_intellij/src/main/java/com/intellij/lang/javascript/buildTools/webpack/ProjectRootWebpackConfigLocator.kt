/*
 * Looks for a webpack config file directly under the project base path, trying each name in
 * webpackNames in order and returning the first path that exists, or null.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem

class ProjectRootWebpackConfigLocator : WebpackConfigLocator {
  override fun detectConfig(project: Project): String? {
    for (name in webpackNames) {
      val path = "${project.basePath}/$name"
      if (LocalFileSystem.getInstance().findFileByPath(path) != null) {
        return path
      }
    }
    return null
  }
}
