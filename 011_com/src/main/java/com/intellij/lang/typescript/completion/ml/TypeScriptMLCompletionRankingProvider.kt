/*
 * Ranks code completion items for TypeScript using a CatBoost model loaded from a jar by its
 * feature and model resource names. It is enabled by default and applies to TypeScript dialects
 * only.
 */
package com.intellij.lang.typescript.completion.ml

import com.intellij.internal.ml.catboost.CatBoostJarCompletionModelProvider
import com.intellij.internal.ml.completion.DecoratingItemsPolicy
import com.intellij.lang.Language
import com.intellij.lang.javascript.JSLanguageDialect
import com.intellij.lang.javascript.JavaScriptBundle

class TypeScriptMLCompletionRankingProvider : CatBoostJarCompletionModelProvider(
  JavaScriptBundle.message("typescript.language.simple.name"),
  "typescript_features",
  "typescript_model") {

  override fun isLanguageSupported(language: Language): Boolean {
    // Any JS dialect whose option holder is flagged as TypeScript qualifies, and every other
    // dialect is rejected.
    return language is JSLanguageDialect && language.optionHolder.isTypeScript
  }

  override val isEnabledByDefault: Boolean = true

  /**
   * Combines an absolute threshold of 4.0 and a relative threshold of 2.0 into one policy that
   * picks which ranked items get decorated.
   */
  override fun getDecoratingPolicy(): DecoratingItemsPolicy {
    return DecoratingItemsPolicy.Composite(
      DecoratingItemsPolicy.ByAbsoluteThreshold(4.0),
      DecoratingItemsPolicy.ByRelativeThreshold(2.0))
  }
}
