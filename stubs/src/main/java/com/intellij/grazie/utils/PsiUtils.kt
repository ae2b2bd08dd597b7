// Stand-in for the host: PSI helpers of the grammar checker.
package com.intellij.grazie.utils

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace

/**
 * This element with the siblings on either side that meet the filter, in text order; whitespace with at most one line
 * break between them is stepped over, and any other sibling ends the run.
 */
fun <T : PsiElement> T.getNotSoDistantSimilarSiblings(filter: (T) -> Boolean): List<T> {
  fun run(step: (PsiElement) -> PsiElement?): List<T> {
    val found = ArrayList<T>()
    var current = step(this)
    while (current != null) {
      if (current is PsiWhiteSpace && (current.text ?: "").count { it == '\n' } < 2) {
        current = step(current)
        continue
      }
      @Suppress("UNCHECKED_CAST")
      val sibling = current as T
      if (!filter(sibling)) break
      found.add(sibling)
      current = step(current)
    }
    return found
  }
  return run { it.prevSibling }.asReversed() + this + run { it.nextSibling }
}
