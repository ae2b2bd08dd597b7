// Stand-in for the host: builds URL path references for a host element; the host's endpoint index is not here, so no references.
package com.intellij.microservices.url.references

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference

class UrlPathReferenceInjector<S> {
  fun buildFullUrlReference(fullUrl: S, element: PsiElement): Array<PsiReference> = PsiReference.EMPTY_ARRAY

  fun defaultRootContextProvider(fullUrl: S): UrlPathContextProvider = UrlPathContextProvider.supportingSchemes(emptyList(), null)

  fun buildReferences(fullUrl: S): References = References()

  class References {
    fun withRootContextProvider(provider: UrlPathContextProvider): References = this

    fun forPsiElement(element: PsiElement): Array<PsiReference> = PsiReference.EMPTY_ARRAY
  }
}
