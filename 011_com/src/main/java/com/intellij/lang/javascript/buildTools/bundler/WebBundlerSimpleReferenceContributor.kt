/*
 * Lower-priority bundler reference contributor that skips alias handling and resolves paths only
 * against the config's roots.
 */
package com.intellij.lang.javascript.buildTools.bundler

import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider

abstract class WebBundlerSimpleReferenceContributor<T : WebBundlerConfigManager> : WebBundlerReferenceContributorBase<T>() {

  override fun getDefaultWeight(): Int {
    return super.defaultWeight - 1
  }

  override fun getBundlerReferences(
    config: WebBundlerConfig,
    unquotedEscapedText: String,
    host: PsiElement,
    offset: Int,
    provider: PsiReferenceProvider?,
  ): Array<PsiReference> {
    val isRelative = JSFileReferencesUtil.isRelative(unquotedEscapedText)

    // Example: "./util" with no roots and no configured extensions gets no bundler references. A
    // non-relative "lib/x", or any config with roots or extensions, goes on to the root lookup.
    if (isRelative && config.isEmptyRoots() && config.extensions().isEmpty()) {
      // simple module resolve could be used for relative path
      return emptyArray()
    }

    return getSimpleBundlerReferences(unquotedEscapedText, host, offset, config)
  }
}
