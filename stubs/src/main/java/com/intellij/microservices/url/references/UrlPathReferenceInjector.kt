// Stand-in for the host: builds URL path references for a host element; the host's endpoint index is not here, so no references.
package com.intellij.microservices.url.references

import com.intellij.microservices.url.UrlPath
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.util.PartiallyKnownString

class UrlPathReferenceInjector<S> private constructor(private val rootContextProviderFactory: ((S) -> UrlPathContextProvider)?) {

  constructor() : this(null)

  fun buildFullUrlReference(fullUrl: S, element: PsiElement): Array<PsiReference> = PsiReference.EMPTY_ARRAY

  fun defaultRootContextProvider(fullUrl: S): UrlPathContextProvider =
    rootContextProviderFactory?.invoke(fullUrl) ?: UrlPathContextProvider.supportingSchemes(emptyList(), null)

  fun buildReferences(fullUrl: S): References = References()

  /** The same injector; the stand-in splits no paths. */
  fun withCustomPathSegmentExtractor(extractor: (String) -> UrlPath.PathSegment): UrlPathReferenceInjector<S> = this

  /** An injector whose default root context for a URL element comes from the factory. */
  fun withDefaultRootContextProviderFactory(factory: (S) -> UrlPathContextProvider): UrlPathReferenceInjector<S> =
    UrlPathReferenceInjector(factory)

  /** The URL path the element's text stands for; the stand-in parses none. */
  fun toUrlPath(element: S): UrlPath? = null

  class References {
    fun withRootContextProvider(provider: UrlPathContextProvider): References = this

    fun forPsiElement(element: PsiElement): Array<PsiReference> = PsiReference.EMPTY_ARRAY
  }

  companion object {
    /** An injector reading the URL text of its elements through the function. */
    @JvmStatic
    fun <S> forPartialStringFrom(toPartialString: (S) -> PartiallyKnownString?): UrlPathReferenceInjector<S> = UrlPathReferenceInjector()
  }
}
