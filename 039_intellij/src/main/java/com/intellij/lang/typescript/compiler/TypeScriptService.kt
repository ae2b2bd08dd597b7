package com.intellij.lang.typescript.compiler

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.javascript.service.JSLanguageService
import com.intellij.lang.javascript.service.JSLanguageServiceProvider
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.util.text.SemVer

/**
 * A TypeScript language service (the TypeScript server or a language server) as the editor
 * features see it.
 */
interface TypeScriptService : JSLanguageService {
  /** Whether this service is the one that serves the file. */
  fun isServiceForFile(file: VirtualFile): Boolean

  /** Starts the service if it can run; false when it cannot be used. */
  fun ensureServiceAvailable(): Boolean

  fun getServiceVersion(): SemVer?

  fun getNavigationFor(document: Document, sourceElement: PsiElement): Array<PsiElement>?

  fun restart(recreateToolWindow: Boolean)

  /** One completion variant the service offers. */
  interface CompletionEntry {
    val name: String

    fun intoLookupElement(): LookupElement
  }

  companion object {
    /** The TypeScript services of every provider of the project. */
    @JvmStatic
    fun getAllForProject(project: Project): List<TypeScriptService> =
      JSLanguageServiceProvider.getLanguageServices(project).filterIsInstance<TypeScriptService>()

    /** The first service that serves the file and can run, or null. */
    @JvmStatic
    fun getForFile(project: Project, file: VirtualFile): TypeScriptService? =
      getAllForProject(project).firstOrNull { it.isServiceForFile(file) && it.ensureServiceAvailable() }

    @JvmStatic
    @JvmOverloads
    fun restartServices(project: Project, recreateToolWindow: Boolean = false) {
      for (service in getAllForProject(project)) {
        service.restart(recreateToolWindow)
      }
    }
  }
}
