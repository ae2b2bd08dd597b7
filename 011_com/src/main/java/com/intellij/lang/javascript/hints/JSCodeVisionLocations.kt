/*
 * One static predicate decides where code vision places its entries.
 */
package com.intellij.lang.javascript.hints

import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement

/**
 * Important locations for code vision: named functions and classes.
 */
object JSCodeVisionLocations {
  /**
   * The cast relies on the preceding type check; a null name gives false.
   */
  @JvmStatic
  fun isImportantLocation(element: PsiElement): Boolean =
    (element is JSFunction || element is JSClass<*>) && (element as PsiNamedElement).name != null
}
