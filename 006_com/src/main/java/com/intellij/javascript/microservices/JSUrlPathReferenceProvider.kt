/*
 * Builds URL-path references for an element from the full URL expression that the contributor's
 * patterns saved in the ProcessingContext. The full-URL references alone are returned when any of
 * them is a UrlPathReference. Otherwise they are joined with path references rooted in the saved
 * base context or, if none was saved, in a context made from the injector's default schemes and
 * the expression's method. Without a saved expression, no references are returned.
 */
package com.intellij.javascript.microservices

import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.microservices.url.references.UrlPathContextProvider
import com.intellij.microservices.url.references.UrlPathReference
import com.intellij.microservices.url.references.UrlPathReferenceInjector
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.ProcessingContext

class JSUrlPathReferenceProvider(private val urlPathReferenceInjector: UrlPathReferenceInjector<JSExpression>) : PsiReferenceProvider() {
  companion object {
    /**
     * Every registered pattern sets FULL_URL_EXPRESSION; BASE_CONTEXT_PROVIDER is set only when an
     * `axios.create` base URL was parsed.
     */
    val FULL_URL_EXPRESSION: Key<JSExpression> = Key.create<JSExpression>("FULL_URL_EXPRESSION")
    val BASE_CONTEXT_PROVIDER: Key<UrlPathContextProvider> = Key.create<UrlPathContextProvider>("BASE_CONTEXT_PROVIDER")
  }

  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
    return context[FULL_URL_EXPRESSION]?.let { fullUrl ->
      val fullReferences = urlPathReferenceInjector.buildFullUrlReference(fullUrl, element)
      // Full references that contain no UrlPathReference are kept and merged with the path
      // references below.
      if (fullReferences.any { it is UrlPathReference }) {
        return fullReferences
      }
      // The schemes are taken from the default provider, so the fallback context keeps them while
      // using this expression's HTTP method.
      val protocols = urlPathReferenceInjector.defaultRootContextProvider(fullUrl).schemes
      val contextProvider = context.get(BASE_CONTEXT_PROVIDER) ?: UrlPathContextProvider.supportingSchemes(protocols, fullUrl.detectHttpMethod())
      fullReferences + urlPathReferenceInjector.buildReferences(fullUrl).withRootContextProvider(contextProvider).forPsiElement(element)
    } ?: PsiReference.EMPTY_ARRAY
  }
}
