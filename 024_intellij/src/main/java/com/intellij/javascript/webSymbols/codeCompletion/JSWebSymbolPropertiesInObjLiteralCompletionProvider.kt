/*
 * Completes web-symbol property names while a key is typed inside a JavaScript object literal.
 * getContext finds the enclosing literal. addCompletions queries "js"/"properties" symbols for the
 * typed prefix, skips keys the literal already has and quotes names that are not identifiers. It
 * then runs the remaining contributors, dropping their items that repeat a property offered here.
 * The set providedProperties links the two phases: it is seeded with the existing keys and passed
 * into processCompletionQueryResults. Those keys are then removed again before other contributors'
 * items are checked against it.
 */
package com.intellij.javascript.webSymbols.codeCompletion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.lang.javascript.JSTokenTypes
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.lang.javascript.psi.JSProperty
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.psi.PsiElement
import com.intellij.psi.util.elementType
import com.intellij.psi.util.parentOfType
import com.intellij.webSymbols.completion.WebSymbolsCompletionProviderBase
import com.intellij.webSymbols.query.WebSymbolsQueryExecutor

internal class JSWebSymbolPropertiesInObjLiteralCompletionProvider
  : WebSymbolsCompletionProviderBase<JSObjectLiteralExpression>() {

  // Accepts a position only inside a JSProperty whose parent is an object literal. When the
  // position's parent is a reference expression other than the property's name identifier, as when
  // a value is being typed, no context is returned.
  override fun getContext(position: PsiElement): JSObjectLiteralExpression? =
    position.parentOfType<JSProperty>(true)
      ?.takeIf { !(position.parent is JSReferenceExpression && position.parent != it.nameIdentifier) }
      ?.parent as? JSObjectLiteralExpression

  override fun addCompletions(parameters: CompletionParameters,
                              result: CompletionResultSet,
                              position: Int,
                              name: String,
                              queryExecutor: WebSymbolsQueryExecutor,
                              context: JSObjectLiteralExpression) {
    // The key under the caret is left out, so the name being typed does not count as present. For
    // example, in { a: 1, ab| } only "a" is kept.
    val currentPropertyName = parameters.position
      .parentOfType<JSProperty>()
      ?.name
    val currentProperties = context.properties
      .mapNotNullTo(HashSet()) { it.name.takeIf { it != currentPropertyName } }

    // Skip the opening quote when completing inside a string literal
    val offset = parameters.position.elementType.takeIf { it == JSTokenTypes.STRING_LITERAL }?.let { 1 } ?: 0
    // Typing 'fo as a string key gives offset 1 and actualName "fo", and the query position moves
    // back by one.
    val actualName = name.substring(offset)
    val quote = JSCodeStyleSettings.getQuote(context)
    val providedProperties = HashSet(currentProperties)
    // The filter drops query items whose offset lies past the end of the typed name.
    processCompletionQueryResults(queryExecutor, result, "js", "properties", actualName, position - offset, context,
                                  emptyList(), providedProperties,
                                  { item -> item.offset <= actualName.length }) { item ->
      // Outside a string literal, names that are not plain identifiers need quoting
      val needsQuotes = offset == 0 && item.name.any { !Character.isJavaIdentifierPart(it) }
      // The offset is shifted forward by the skipped quote so the item lines up with the original
      // text.
      item.withOffset(item.offset + offset)
        .let { if (needsQuotes) it.withName(quote + item.name + quote) else it }
        .addToResult(parameters, result)
    }
    // After this step the set holds only names that are not already keys of the literal.
    providedProperties.removeAll(currentProperties)
    // Pass on other contributors' items unless they duplicate properties offered above
    result.runRemainingContributors(parameters) { toPass ->
      val propName = actualName.removeSuffix(toPass.prefixMatcher.prefix) + toPass.lookupElement.lookupString
      if (propName !in providedProperties) {
        // Each passed item keeps its own prefix matcher and relevance sorter.
        result.withPrefixMatcher(toPass.prefixMatcher)
          .withRelevanceSorter(toPass.sorter)
          .addElement(toPass.lookupElement)
      }
    }
  }
}
