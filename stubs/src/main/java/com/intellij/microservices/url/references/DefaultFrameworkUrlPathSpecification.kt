// Stand-in for the host: the framework-neutral URL path rules; the host's path context is not modelled here (empty).
package com.intellij.microservices.url.references

import com.intellij.microservices.url.FrameworkUrlPathSpecification
import com.intellij.psi.PsiElement

object DefaultFrameworkUrlPathSpecification : FrameworkUrlPathSpecification() {
  override fun getUrlPathContext(declaration: PsiElement): UrlPathContext = UrlPathContext()

  override fun getParser(): UrlPksParser = UrlPksParser()
}
