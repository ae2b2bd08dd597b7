/*
 * Keeps, per project, the tolerated insertion currently being typed, so getModificationCount can
 * keep reporting the PSI count from before that insertion. Each document change in a non-light
 * file with a project and its own original PSI file either extends the stored record or starts a
 * new one. The record is kept only if isToleratedChange accepts it; otherwise it is dropped and
 * the event may start a fresh record.
 */
package com.intellij.lang.javascript.psi.resolve

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.removeUserData
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.testFramework.LightVirtualFile

class ToleratedChangesDocumentListener : DocumentListener {
  /**
   * Drops the record; used by resetToleratedChanges.
   */
  internal fun reset(project: Project) {
    project.removeUserData(toleratedChangesKey)
  }

  /**
   * Returns the saved pre-insertion count while the recorded file is valid; an invalid file's
   * record is discarded and the real count returned.
   */
  fun getModificationCount(project: Project): Long {
    project.getUserData(toleratedChangesKey)?.also {
      if (it.file.isValid)
        return it.beforePsiModCount
      project.removeUserData(toleratedChangesKey)
    }
    return PsiModificationTracker.getInstance(project).modificationCount
  }

  override fun documentChanged(event: DocumentEvent) {
    val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
    if (file is LightVirtualFile) return
    val project = ProjectUtil.guessProjectForFile(file) ?: return
    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(event.document) ?: return
    // Skips PSI copies whose original file is a different instance.
    if (psiFile.originalFile != psiFile) return

    // A record for another file is treated as absent and gets replaced or removed below.
    val currentInsertedString = project.getUserData(toleratedChangesKey)?.takeIf { it.file == psiFile }
    val updatedInsertedString = if (currentInsertedString == null)
      getInsertedString(project, psiFile, event)
    else
      appendInsertedString(currentInsertedString, event)

    if (updatedInsertedString != null && isToleratedChange(updatedInsertedString)) {
      project.putUserData(toleratedChangesKey, updatedInsertedString)
    } else {
      // Clearing first means a rejected edit ends the tolerated period unless this same event
      // qualifies as a new record below.
      project.removeUserData(toleratedChangesKey)
      currentInsertedString?.also {
        // if removal removed whole inserted string or caret moved insert string again
        getInsertedString(project, psiFile, event)?.also {
          if (isToleratedChange(it)) {
            project.putUserData(toleratedChangesKey, it)
          }
        }
      }
    }
  }
}
