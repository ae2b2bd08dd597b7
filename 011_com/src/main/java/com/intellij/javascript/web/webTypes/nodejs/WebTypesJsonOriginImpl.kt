package com.intellij.javascript.web.webTypes.nodejs

import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.psi.PsiElement
import com.intellij.webSymbols.webTypes.WebTypesJsonOrigin
import com.intellij.webSymbols.webTypes.WebTypesSymbol.Location
import com.intellij.webSymbols.webTypes.WebTypesSymbolTypeSupport
import com.intellij.webSymbols.webTypes.json.SourceBase
import com.intellij.webSymbols.webTypes.json.WebTypes
import javax.swing.Icon

/**
 * Where a web-types file added to a package.json scope comes from: its sources are located and
 * resolved through the given resolvers (none for embedded or npm definitions), its icons through the
 * loader.
 */
internal class WebTypesJsonOriginImpl(
  webTypes: WebTypes,
  override val typeSupport: WebTypesSymbolTypeSupport?,
  private val sourceSymbolLocationResolver: ((SourceBase) -> Location?)?,
  private val sourceSymbolResolver: ((Location, UserDataHolderEx) -> PsiElement?)?,
  private val iconLoader: (String) -> Icon?,
  override val version: String?,
) : WebTypesJsonOrigin {

  override val framework: String? = webTypes.framework

  override fun resolveSourceLocation(source: SourceBase): Location? =
    sourceSymbolLocationResolver?.invoke(source)

  override fun resolveSourceSymbol(source: SourceBase, cacheHolder: UserDataHolderEx): PsiElement? =
    sourceSymbolResolver?.let { resolver -> resolveSourceLocation(source)?.let { resolver(it, cacheHolder) } }

  override fun loadIcon(path: String): Icon? = iconLoader(path)
}
