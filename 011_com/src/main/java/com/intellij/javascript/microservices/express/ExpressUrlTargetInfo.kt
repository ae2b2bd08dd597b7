package com.intellij.javascript.microservices.express

import com.intellij.microservices.url.Authority
import com.intellij.microservices.url.UrlPath
import com.intellij.microservices.url.UrlTargetInfo
import com.intellij.psi.PsiElement

/** The URL an Express route serves; its path is read with the Express placeholder rules (":id" is a variable). */
internal class ExpressUrlTargetInfo(
  override val schemes: List<String>,
  override val authorities: List<Authority>,
  pathText: String,
  override val methods: Set<String>,
  private val element: PsiElement,
) : UrlTargetInfo {

  override val path: UrlPath = toUrlPath(pathText)

  override fun resolveToPsiElement(): PsiElement = element

  companion object {
    /** "/users/:id" gives the segments Exact("users"), Variable("id"); empty segments are skipped. */
    fun toUrlPath(pathText: String): UrlPath {
      val extractor = ExpressFrameworkUrlPathSpecification.getParser().customExtractor
      return UrlPath(pathText.split('/').filter { it.isNotEmpty() }.map { segment ->
        extractor?.invoke(segment) ?: UrlPath.PathSegment.Exact(segment)
      })
    }
  }
}
