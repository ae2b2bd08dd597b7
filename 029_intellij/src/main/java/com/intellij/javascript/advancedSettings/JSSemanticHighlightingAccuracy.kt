package com.intellij.javascript.advancedSettings

import com.intellij.openapi.options.advanced.AdvancedSettings

/**
 * How much work semantic highlighting of JavaScript may do; a higher level allows more. Work that
 * needs a level checks the chosen one against it.
 */
enum class JSSemanticHighlightingAccuracy {
  Basic;

  /** The rank of this accuracy: levels compare in declaration order. */
  val level: Int
    get() = ordinal
}

private const val HIGHLIGHTING_ACCURACY_SETTING = "javascript.semantic.highlighting.accuracy"

/** The accuracy the user chose in the advanced settings. */
val highlightingAccuracy: JSSemanticHighlightingAccuracy
  get() = AdvancedSettings.getEnum(HIGHLIGHTING_ACCURACY_SETTING, JSSemanticHighlightingAccuracy::class.java)
