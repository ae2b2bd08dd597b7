/*
 * Connects Flow servers to the JavaScript language-service framework. It lists all servers from
 * the project's manager, resolves a file's service through its PSI file, and decides candidacy
 * with the shared FILES_TO_PROCESS condition.
 */
package com.intellij.lang.javascript.flow.lsp

import com.intellij.lang.javascript.flow.FlowJSServerManager
import com.intellij.lang.javascript.flow.FlowJSServerService
import com.intellij.lang.javascript.service.JSLanguageService
import com.intellij.lang.javascript.service.JSLanguageServiceProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

class FlowJSLanguageServiceProvider(val project: Project) : JSLanguageServiceProvider {

  override fun getAllServices(): List<JSLanguageService> {
    return FlowJSServerManager.getInstance(project).allServers
  }

  override fun getService(file: VirtualFile): JSLanguageService? {
    if (!file.isValid) return null
    // Invalid files, and files with no PSI, get no service.
    return PsiManager.getInstance(project).findFile(file)?.let { FlowJSServerManager.getService(it) }
  }

  override fun isCandidate(file: VirtualFile): Boolean {
    return FlowJSServerService.FILES_TO_PROCESS.value(file)
  }
}
