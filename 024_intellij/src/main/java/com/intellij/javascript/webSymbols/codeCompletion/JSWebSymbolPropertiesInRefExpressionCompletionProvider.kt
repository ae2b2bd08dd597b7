/*
 * Completes web-symbol property names after a qualifier, either in a dotted reference such as
 * obj.fo or in a bracket access with a string key such as obj['fo']. getContext returns the
 * qualifier expression in both cases. addCompletions queries "js"/"properties" symbols against it
 * with the typed prefix, skipping the opening quote of a string key and quoting names that are not
 * identifiers.
 */
package com.intellij.javascript.webSymbols.codeCompletion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.psi.PsiElement
import com.intellij.psi.util.elementType
import com.intellij.webSymbols.completion.WebSymbolsCompletionProviderBase
import com.intellij.webSymbols.query.WebSymbolsQueryExecutor

internal class JSWebSymbolPropertiesInRefExpressionCompletionProvider
  : WebSymbolsCompletionProviderBase<JSExpression>() {

  // In a string literal, the literal must sit inside an indexed access, whose qualifier becomes
  // the context. Otherwise the parent must be a reference expression, and an unqualified name
  // yields a null qualifier and so no context.
  override fun getContext(position: PsiElement): JSExpression? =
    if (position.elementType == JSTokenTypes.STRING_LITERAL)
      ((position.parent as? JSLiteralExpression)?.parent as? JSIndexedPropertyAccessExpression)
        ?.qualifier
    else
      (position.parent as? JSReferenceExpression)?.qualifier

  override fun addCompletions(parameters: CompletionParameters,
                              result: CompletionResultSet,
                              position: Int,
                              name: String,
                              queryExecutor: WebSymbolsQueryExecutor,
                              context: JSExpression) {
    // Skip the opening quote when completing inside a string literal
    val offset = parameters.position.elementType.takeIf { it == JSTokenTypes.STRING_LITERAL }?.let { 1 } ?: 0
    // Typing obj['ab gives offset 1 and actualName "ab", so the filter below keeps only items
    // whose offset is at most 2.
    val actualName = name.substring(offset)
    val quote = JSCodeStyleSettings.getQuote(context)
    processCompletionQueryResults(queryExecutor, result, "js", "properties", actualName, position - offset, context,
                                  emptyList(), filter = { item -> item.offset <= actualName.length }) { item ->
      // Outside a string literal, names that are not plain identifiers need quoting
      val needsQuotes = offset == 0 && item.name.any { !Character.isJavaIdentifierPart(it) }
      // The offset is moved forward by the skipped quote so the item matches the position in the
      // original text.
      item.withOffset(item.offset + offset)
        .let { if (needsQuotes) it.withName(quote + item.name + quote) else it }
        .addToResult(parameters, result)
    }
  }
}
