// Stand-in for the host: where a URL (schemes, authorities, path, methods) is served in the code.
package com.intellij.microservices.url

import com.intellij.psi.PsiElement

interface UrlTargetInfo {
  val schemes: List<String>

  val authorities: List<Authority>

  val path: UrlPath

  val methods: Set<String>
    get() = emptySet()

  fun resolveToPsiElement(): PsiElement?
}
