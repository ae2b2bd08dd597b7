package com.intellij.lang.javascript.structureView

import com.intellij.psi.PsiElement
import javax.swing.Icon

/**
 * Creates elements for the JavaScript structure view model.
 */
interface JSNodeFactory {
  /**
   * Name and icon may be null; a PSI element is always required.
   */
  fun create(name: String?, icon: Icon?, element: PsiElement): JSStructureViewElementBase
}
