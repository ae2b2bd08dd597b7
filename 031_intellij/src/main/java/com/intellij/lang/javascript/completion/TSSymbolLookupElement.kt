/*
 * Builds a completion lookup element for a TypeScript completion item that carries a compiler
 * symbol. Rendering of type and tail is left to TSSymbolExpensiveRenderer, created lazily from the
 * base renderer. singleOrNotOverload picks the representative declaration used both here and by
 * the renderer.
 */
package com.intellij.lang.javascript.completion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.lang.javascript.index.JSSymbolUtil
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink
import com.intellij.lang.javascript.psi.util.JSUtils
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptCompletionItem
import com.intellij.psi.PsiElement

fun TypeScriptCompletionItem.createLookupElementWithSymbol(parameters: CompletionParameters): LookupElement? {
  // Items without a symbol produce no lookup element.
  if (symbol == null) return null
  val allDeclarations = symbol.findPsiDeclarations()
  val psiDeclaration = allDeclarations.singleOrNotOverload()

  var name = this.item.label

  val position = parameters.position

  // A label that is neither a valid property name nor an identifier is quoted, but only after a
  // qualified reference.
  val readyToUse = JSSymbolUtil.isValidPropertyName(name) || JSUtils.isIdentifierNameOrPrivateIdentifier(name)

  val web = position.parent
  val dot = web is JSReferenceExpression && web.hasQualifier()

  if (!readyToUse && dot) {
    // The quote style follows the declaration's code style settings, with a double quote when
    // there is no single representative declaration.
    val quoteChar = if (null != psiDeclaration)
      JSCodeStyleSettings.getQuoteChar(psiDeclaration)
    else
      '"'

    name = JSSymbolUtil.quoteIfSpecialPropertyName(name, false, quoteChar)
  }

  val priority = JSLookupPriority.LOCAL_SCOPE_MAX_PRIORITY
  val context = JSLookupContext.EMPTY

  // The renderer gets all declarations, not just the representative one. A missing insert text
  // counts as not starting with "?".
  return JSLookupUtilImpl.createPrioritizedLookupItem(this@createLookupElementWithSymbol,
                                                      name, psiDeclaration,
                                                      priority,
                                                      false,
                                                      context,
                                                      !readyToUse && dot,
                                                      this.item.insertText?.startsWith("?") ?: false,
                                                      CompletionResultSink.getSimilarName(psiDeclaration, name),
                                                      null) { baseRenderer ->
    TSSymbolExpensiveRenderer(baseRenderer, symbol, allDeclarations)
  }
}

/**
 * Returns a one-element list's only item even if it is an overload. For example, [overload,
 * overload, implementation] gives the implementation. An empty list, or two non-overloads, gives
 * null.
 */
fun List<PsiElement>.singleOrNotOverload(): PsiElement? {
  singleOrNull()?.let { return it }
  return singleOrNull { !(it is TypeScriptFunction && it.isOverloadDeclaration) }
}
