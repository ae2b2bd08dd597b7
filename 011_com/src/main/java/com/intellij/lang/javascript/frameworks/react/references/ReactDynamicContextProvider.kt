/*
 * Moves the path-resolution offset past a %PUBLIC_URL% placeholder that starts there; for example,
 * offset 0 in "%PUBLIC_URL%/logo.png" becomes 12.
 */
package com.intellij.lang.javascript.frameworks.react.references

import com.intellij.openapi.paths.DynamicContextProvider
import com.intellij.psi.PsiElement

class ReactDynamicContextProvider : DynamicContextProvider {
  override fun getOffset(element: PsiElement?, offset: Int, elementText: String?): Int {
    // Null text leaves the offset unchanged.
    if (elementText == null) return offset

    return if (elementText.startsWith("%PUBLIC_URL%", offset)) offset + "%PUBLIC_URL%".length
    else offset
  }
}
