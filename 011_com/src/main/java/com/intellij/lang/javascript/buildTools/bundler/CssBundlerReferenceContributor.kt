/*
 * Resolves import paths in CSS files against a bundler config, offering both alias-mapped
 * references and plain path references built by the shared base class. getBundlerReferences asks
 * for the alias references first and then the simple ones, and returns both sets in one array.
 * Completion is filtered with the CSS path-mapping filter, and only the config's own extensions
 * are used.
 */
package com.intellij.lang.javascript.buildTools.bundler

import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.typescript.modules.CssPathMappingReferenceContributor
import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider

/**
 * Provides references and completion for `resolve.alias` mapped paths in `*.css` files.
 */
abstract class CssBundlerReferenceContributor<T : WebBundlerConfigManager> : WebBundlerReferenceContributorBase<T>() {

  override fun getBundlerReferences(
    config: WebBundlerConfig,
    unquotedEscapedText: String,
    host: PsiElement,
    offset: Int,
    provider: PsiReferenceProvider?
  ): Array<PsiReference> {
    // Alias references come before simple ones in the result, and both sets are kept even when
    // they point at the same target.
    return aliased(config, unquotedEscapedText, host, offset).toList()
      .plus(simple(config, unquotedEscapedText, host, offset).toList()).toTypedArray()
  }

  private fun aliased(
    config: WebBundlerConfig,
    unquotedEscapedText: String,
    host: PsiElement,
    offset: Int
  ) : Array<PsiReference> {
    // Without any alias entries, alias resolution is skipped entirely.
    return if (config.resolve.alias.isNotEmpty()) {
      val references = getAliasedReferences(unquotedEscapedText, host, offset, config)
      if (references.isNotEmpty()) references.toTypedArray() else emptyArray()
    } else emptyArray()
  }

  private fun simple(
    config: WebBundlerConfig,
    unquotedEscapedText: String,
    host: PsiElement,
    offset: Int
  ) : Array<PsiReference> {
    val relative = JSFileReferencesUtil.isRelative(unquotedEscapedText)
    // No simple references are produced only when all three hold: the text is relative, the config
    // has empty roots, and it has no extensions. For example, "./a.css" with no roots and no
    // extensions yields none, while "a.css" always gets them.
    if (!relative || !config.isEmptyRoots || config.extensions().isNotEmpty()) {
      return getSimpleBundlerReferences(unquotedEscapedText, host, offset, config)
    }
    return emptyArray()
  }

  /**
   * The config's extensions are returned unchanged, with no default extensions added.
   */
  override fun mergeWithDefaultExtensions(config: WebBundlerConfig): Array<String> = config.extensions().toTypedArray()

  override fun createReferenceCompletionFilter(element: PsiElement): Condition<PsiFileSystemItem> {
    return CssPathMappingReferenceContributor.createCompletionFilter(element)
  }
}
