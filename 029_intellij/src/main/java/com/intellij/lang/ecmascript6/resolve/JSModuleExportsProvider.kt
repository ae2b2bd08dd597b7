package com.intellij.lang.ecmascript6.resolve

import com.intellij.psi.PsiElement

/**
 * Supplies the exports of a module-like scope and the further scopes whose exports it takes over.
 */
interface JSModuleExportsProvider {
  /**
   * Hands the scope's exports to the processor; false once the processor asked to stop.
   */
  fun processExports(scope: PsiElement, processor: JSModuleElementsProcessor, weak: Boolean): Boolean

  /**
   * The scopes whose exports the scope also exports; the declarations followed are added to visited.
   */
  fun getAdditionalScopes(scope: PsiElement, visited: MutableCollection<PsiElement>): Collection<PsiElement>
}
