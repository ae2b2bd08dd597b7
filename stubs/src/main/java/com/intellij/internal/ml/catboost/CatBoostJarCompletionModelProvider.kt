// Stand-in for the host: a language's completion ranking model kept in resource directories (registered as completion.ml.model; no model runs here).
package com.intellij.internal.ml.catboost

import com.intellij.internal.ml.completion.DecoratingItemsPolicy
import com.intellij.lang.Language

abstract class CatBoostJarCompletionModelProvider(
  private val displayName: String,
  private val resourceDirectory: String,
  private val modelDirectory: String,
) {
  abstract fun isLanguageSupported(language: Language): Boolean

  open val isEnabledByDefault: Boolean = false

  abstract fun getDecoratingPolicy(): DecoratingItemsPolicy
}
