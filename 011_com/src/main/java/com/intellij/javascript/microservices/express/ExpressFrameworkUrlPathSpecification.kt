/*
 * Defines how Express route paths are split into URL path segments. The path context comes
 * unchanged from the default specification. The parser uses a custom extractor that turns
 * colon-prefixed segments into path variables and keeps all other segments literal.
 */
package com.intellij.javascript.microservices.express

import com.intellij.microservices.url.FrameworkUrlPathSpecification
import com.intellij.microservices.url.UrlPath
import com.intellij.microservices.url.references.DefaultFrameworkUrlPathSpecification
import com.intellij.microservices.url.references.UrlPathContext
import com.intellij.microservices.url.references.UrlPksParser
import com.intellij.psi.PsiElement

internal object ExpressFrameworkUrlPathSpecification : FrameworkUrlPathSpecification() {

  override fun getUrlPathContext(declaration: PsiElement): UrlPathContext {
    return DefaultFrameworkUrlPathSpecification.getUrlPathContext(declaration)
  }

  /**
   * The parser hands each path segment string to the extractor below.
   */
  override fun getParser(): UrlPksParser = UrlPksParser(customExtractor = this::extractExpressPlaceHolders)
  
  // Segments of the form ":name" are route parameters; a bare ":" yields an unnamed variable
  private fun extractExpressPlaceHolders(segmentStr: String): UrlPath.PathSegment {
    if (segmentStr.startsWith(":")) {
      // For example, ":id" becomes a Variable named "id".
      val substr = if (segmentStr.length > 1) segmentStr.substring(1) else null
      return UrlPath.PathSegment.Variable(substr)
    }
    // Any segment without a leading colon, such as "users", is matched literally.
    return UrlPath.PathSegment.Exact(segmentStr)
  }
}
