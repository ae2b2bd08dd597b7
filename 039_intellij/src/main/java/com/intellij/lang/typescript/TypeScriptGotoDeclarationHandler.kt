/*
 * Asks the TypeScript service for navigation targets of an element, returning null when no answer
 * can be had: no virtual file, an injected fragment, no service for the file, or no document.
 */
package com.intellij.lang.typescript

import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.lang.typescript.compiler.TypeScriptService
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement

internal fun getResultsFromService(project: Project,
                                   originalElement: PsiElement,
                                   editor: Editor?): Array<PsiElement>? {
  val virtualFile = originalElement.containingFile.virtualFile ?: return null
  if (virtualFile is VirtualFileWindow) {
    return null
  }
  val service = TypeScriptService.getForFile(project, virtualFile) ?: return null
  // The editor's document is preferred, and the PSI document manager's copy is used only when no
  // editor is given.
  val document = (editor?.document
                  ?: PsiDocumentManager.getInstance(project).getDocument(originalElement.containingFile)
                  ?: return null)
  return service.getNavigationFor(document, originalElement)
}
