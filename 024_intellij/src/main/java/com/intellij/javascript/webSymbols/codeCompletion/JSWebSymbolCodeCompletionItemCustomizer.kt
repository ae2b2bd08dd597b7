/*
 * Adjusts web-symbol completion items for JavaScript properties and symbols. Each matching item is
 * first passed through decorateWithSymbolType. If it still has no icon, one is picked from the
 * WebSymbolJsKind stored under the symbol's "kind" property. Items from other namespaces or kinds
 * are returned untouched.
 */
package com.intellij.javascript.webSymbols.codeCompletion

import com.intellij.icons.AllIcons
import com.intellij.javascript.webSymbols.JSWebSymbolUtils.decorateWithSymbolType
import com.intellij.lang.javascript.psi.ecmal4.impl.JSIconProvider
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl
import com.intellij.psi.PsiElement
import com.intellij.webSymbols.PsiSourcedWebSymbol
import com.intellij.webSymbols.completion.WebSymbolCodeCompletionItem
import com.intellij.webSymbols.completion.WebSymbolCodeCompletionItemCustomizer
import com.intellij.webSymbols.js.WebSymbolJsKind
import com.intellij.webSymbols.js.WebSymbolJsKind.*
import icons.JavaScriptPsiIcons

class JSWebSymbolCodeCompletionItemCustomizer : WebSymbolCodeCompletionItemCustomizer {

  override fun customize(item: WebSymbolCodeCompletionItem, framework: String?, namespace: String, kind: String, location: PsiElement): WebSymbolCodeCompletionItem {
    // Only the "js" namespace with kind "properties" or "symbols" is handled. For example,
    // namespace "html" returns the item as it came, without decoration.
    if (namespace != "js" || kind !in listOf("properties", "symbols")) return item
    return item
      .decorateWithSymbolType(item.symbol)
      .let { webItem ->
        val jsKind = (webItem.symbol?.properties?.get("kind") as? WebSymbolJsKind) ?: return webItem
        // An icon already set on the item wins; the kind-based icon is only applied when the icon
        // is null.
        webItem.takeIf { it.icon != null }
        ?: webItem.withIcon(when (jsKind) {
                              // Namespace and Class get the class icon of the provider chosen for
                              // the symbol's PSI source, and Interface gets that provider's
                              // interface icon. A symbol that is not a PsiSourcedWebSymbol passes
                              // null to getForLanguage.
                              Namespace,
                              Class,
                              Interface -> JSIconProvider.getForLanguage((webItem.symbol as? PsiSourcedWebSymbol)?.source).let { iconProvider ->
                                if (jsKind == Interface) iconProvider.interfaceIcon else iconProvider.classIcon
                              }
                              WebSymbolJsKind.Enum -> JavaScriptPsiIcons.Classes.Typescript_Enum
                              Alias -> JavaScriptPsiIcons.Classes.TypeScript_alias
                              Module -> JavaScriptPsiIcons.Classes.Typescript_Module
                              Type -> AllIcons.Nodes.Type
                              Function -> JSStubElementImpl.blendFlags(AllIcons.Nodes.Method, true, false)
                              Method -> AllIcons.Nodes.Method
                              Variable -> AllIcons.Nodes.Variable
                              Property -> AllIcons.Nodes.Property
                            })
      }
  }

}
