/*
 * Asks the TypeScript service for navigation targets and returns them sorted. It returns null for
 * injected or file-less elements, when no service applies, when no document is found, or when the
 * service returns nothing.
 */
package com.intellij.lang.typescript

import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.lang.typescript.compiler.TypeScriptServiceHolder
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement

fun getNavigationFromService(
  project: Project,
  originalElement: PsiElement,
  editor: Editor?,
  offsetInSourceElement: Int = 0,
): Array<PsiElement>? {
  val virtualFile = originalElement.containingFile.virtualFile ?: return null
  if (virtualFile is VirtualFileWindow) return null
  val service = TypeScriptServiceHolder.getForFile(project, virtualFile) ?: return null
  // Uses the editor's document if there is one, otherwise the document of the containing file.
  val document = editor?.document ?: run {
    val psiDocumentManager = PsiDocumentManager.getInstance(project)
    psiDocumentManager.getDocument(originalElement.containingFile)
  } ?: return null
  return (service.getNavigationFor(document, originalElement, offsetInSourceElement)?.let {
    TypeScriptTargetSorter.toSorted(it)
  })
}
