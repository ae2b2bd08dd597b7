// Stand-in for the host: a string whose parts are known text or unknown (computed) pieces, each with its source range.
package com.intellij.psi.util

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement

class PartiallyKnownString(val segments: List<StringEntry>) {
  constructor(string: String, sourcePsi: PsiElement?, textRange: TextRange) : this(listOf(StringEntry.Known(string, sourcePsi, textRange)))
}
