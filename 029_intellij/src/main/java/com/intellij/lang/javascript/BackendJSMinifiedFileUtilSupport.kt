/*
 * Decides whether a PSI file is minified by wrapping it in JSIndexedFileContent and running the
 * content-based check.
 */
package com.intellij.lang.javascript

import com.intellij.lang.javascript.index.JSIndexedFileContent
import com.intellij.psi.PsiFile

class BackendJSMinifiedFileUtilSupport : JSMinifiedFileUtilSupport {
  override fun isFileContentMinified(file: PsiFile): Boolean {
    return isFileContentMinified(JSIndexedFileContent(file))
  }
}
