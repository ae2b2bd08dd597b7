/*
 * Immutable snapshot of how many language service responses arrived and their summed size.
 */
package com.intellij.lang.javascript.service

data class JSLanguageServiceResponseStatistics(val count: Int, val totalSize: Long)
