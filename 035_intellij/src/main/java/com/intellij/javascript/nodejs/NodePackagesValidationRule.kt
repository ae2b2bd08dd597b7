/*
 * Builds a local-file validation rule named node.packages from popular-node-packages.json, and
 * reduces each raw value to the text between its first two double quotes.
 */
package com.intellij.javascript.nodejs

import com.intellij.internal.statistic.eventLog.validator.rules.impl.LocalFileCustomValidationRule
import com.intellij.javascript.nodejs.packageJson.codeInsight.popularPackages.PopularNodePackagesProvider

internal class NodePackagesValidationRule :
  LocalFileCustomValidationRule("node.packages",
                                PopularNodePackagesProvider::class.java,
                                "popular-node-packages.json") {
  override fun createValue(value: String): String? {
    val leftDoubleQuoteIndex = value.indexOf('"')
    if (leftDoubleQuoteIndex < 0) return null
    val rightDoubleQuoteIndex = value.indexOf('"', startIndex = leftDoubleQuoteIndex + 1)
    if (rightDoubleQuoteIndex < 0) return null

    // For example, `x "lodash" y` yields `lodash`; a value with fewer than two quotes yields null.
    return value.substring(leftDoubleQuoteIndex + 1, rightDoubleQuoteIndex)
  }
}
