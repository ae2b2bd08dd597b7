package com.intellij.lang.typescript.lsp

import com.intellij.openapi.project.Project

/**
 * Downloads the npm package of a JS language service and restarts the service once the package is there.
 */
interface JSServiceDownloader {
  fun getPackageDescriptor(): LspServerPackageDescriptor

  /**
   * The path of the service's executable, or null while its package is not installed.
   */
  fun getExecutable(project: Project): String?

  fun restartService(project: Project)
}
