// Stand-in for the host: where the contents of one web-types file come from and how its sources,
// types and icons are resolved.
package com.intellij.webSymbols.webTypes

import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.psi.PsiElement
import com.intellij.webSymbols.webTypes.json.SourceBase
import javax.swing.Icon

interface WebTypesJsonOrigin {
  val framework: String?
  val version: String?
  val typeSupport: WebTypesSymbolTypeSupport?

  fun resolveSourceLocation(source: SourceBase): WebTypesSymbol.Location?

  fun resolveSourceSymbol(source: SourceBase, cacheHolder: UserDataHolderEx): PsiElement?

  fun loadIcon(path: String): Icon?
}
