// Stand-in for the host: one part of a PartiallyKnownString, known text or an unknown piece, with its source element and range.
package com.intellij.psi.util

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

sealed class StringEntry(val sourcePsi: PsiElement?, val range: TextRange) {
  class Known(val value: String, sourcePsi: PsiElement?, range: TextRange) : StringEntry(sourcePsi, range)

  class Unknown(sourcePsi: PsiElement?, range: TextRange) : StringEntry(sourcePsi, range)
}
