// Stand-in for the host: a web symbol declared by a PSI element.
package com.intellij.webSymbols

import com.intellij.psi.PsiElement

interface PsiSourcedWebSymbol : WebSymbol {
  /** The declaring element, null when it is gone. */
  val source: PsiElement?
}
