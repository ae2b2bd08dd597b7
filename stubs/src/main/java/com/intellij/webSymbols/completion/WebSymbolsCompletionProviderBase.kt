// Stand-in for the host: base of completion providers fed by web symbols queries.
package com.intellij.webSymbols.completion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext
import com.intellij.webSymbols.query.WebSymbolsQueryExecutor

abstract class WebSymbolsCompletionProviderBase<T : PsiElement> : CompletionProvider<CompletionParameters>() {

  /** The element the query runs in, or null when the provider does not apply at the position. */
  protected abstract fun getContext(position: PsiElement): T?

  protected abstract fun addCompletions(parameters: CompletionParameters,
                                        result: CompletionResultSet,
                                        position: Int,
                                        name: String,
                                        queryExecutor: WebSymbolsQueryExecutor,
                                        context: T)

  /** The stand-in host has no query executor, so no query runs. */
  final override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {
  }

  /** Hands each variant the query finds to the consumer; the stand-in executor finds none. */
  protected fun processCompletionQueryResults(queryExecutor: WebSymbolsQueryExecutor,
                                              result: CompletionResultSet,
                                              namespace: String,
                                              kind: String,
                                              name: String,
                                              position: Int,
                                              location: PsiElement,
                                              queryContext: List<Any>,
                                              providedNames: MutableSet<String>? = null,
                                              filter: ((WebSymbolCodeCompletionItem) -> Boolean)? = null,
                                              consumer: (WebSymbolCodeCompletionItem) -> Unit) {
  }
}
