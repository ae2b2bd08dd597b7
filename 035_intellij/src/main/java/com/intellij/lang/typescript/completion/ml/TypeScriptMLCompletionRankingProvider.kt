/*
 * Supplies the TypeScript completion-ranking model through JarCompletionModelProvider, under the
 * TypeScript name and the typescript_features resource. createModel wraps the model metadata in a
 * decision function whose predictions all come from the MLGlassBox predictor.
 */
package com.intellij.lang.typescript.completion.ml

import com.intellij.internal.ml.DecisionFunction
import com.intellij.internal.ml.ModelMetadata
import com.intellij.internal.ml.completion.CompletionRankingModelBase
import com.intellij.internal.ml.completion.JarCompletionModelProvider
import com.intellij.lang.Language
import com.intellij.lang.javascript.JSLanguageDialect
import com.jetbrains.completion.ranker.model.typescript.MLGlassBox

class TypeScriptMLCompletionRankingProvider : JarCompletionModelProvider("TypeScript", "typescript_features") {
  override fun createModel(metadata: ModelMetadata): DecisionFunction {
    return object : CompletionRankingModelBase(metadata) {
      override fun predict(features: DoubleArray?): Double {
        // The feature array is passed on unchanged, including when it is null.
        return MLGlassBox.makePredict(features)
      }
    }
  }

  /**
   * Applies only to JavaScript dialects whose option holder marks them as TypeScript.
   */
  override fun isLanguageSupported(language: Language): Boolean =
    language is JSLanguageDialect && language.getOptionHolder().isTypeScript
}
