package com.intellij.lang.javascript

import com.intellij.psi.PsiFile

/**
 * Tells whether a file's text is minified.
 */
interface JSMinifiedFileUtilSupport {
  fun isFileContentMinified(file: PsiFile): Boolean
}
