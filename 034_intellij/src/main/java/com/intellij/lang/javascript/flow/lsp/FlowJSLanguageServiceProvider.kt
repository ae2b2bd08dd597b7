/*
 * Connects Flow servers to the JavaScript language service framework: all services come from
 * FlowJSServerManager, and a per-file lookup goes through the file's PSI.
 */
package com.intellij.lang.javascript.flow.lsp

import com.intellij.lang.javascript.flow.FlowJSServerManager
import com.intellij.lang.javascript.flow.FlowJSServerService
import com.intellij.lang.javascript.service.JSLanguageService
import com.intellij.lang.javascript.service.JSLanguageServiceProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

class FlowJSLanguageServiceProvider(
  val project: Project
) : JSLanguageServiceProvider {

  override fun getAllServices(): List<JSLanguageService> = FlowJSServerManager.getInstance(project).allServers

  override fun getService(file: VirtualFile): JSLanguageService? {
    // Invalid files, and files without a PSI file, get no service.
    if (!file.isValid) {
      return null
    }

    val psiFile = PsiManager.getInstance(project).findFile(file) ?: return null
    return FlowJSServerManager.getService(psiFile)
  }

  /**
   * Candidacy is decided by FlowJSServerService.FILES_TO_PROCESS alone, without looking up any
   * server.
   */
  override fun isCandidate(file: VirtualFile): Boolean = FlowJSServerService.FILES_TO_PROCESS.value(file)
}
