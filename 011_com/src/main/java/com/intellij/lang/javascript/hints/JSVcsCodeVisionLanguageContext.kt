/*
 * Decides which JavaScript elements get VCS code vision hints by deferring to
 * JSCodeVisionLocations.isImportantLocation; clicking a hint does nothing.
 */
package com.intellij.lang.javascript.hints

import com.intellij.codeInsight.hints.VcsCodeVisionLanguageContext
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement

import java.awt.event.MouseEvent

class JSVcsCodeVisionLanguageContext : VcsCodeVisionLanguageContext {
  override fun isAccepted(element: PsiElement): Boolean {
    return JSCodeVisionLocations.isImportantLocation(element)
  }

  override fun handleClick(mouseEvent: MouseEvent, editor: Editor, element: PsiElement) {
  }
}
