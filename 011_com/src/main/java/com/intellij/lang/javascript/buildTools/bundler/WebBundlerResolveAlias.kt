package com.intellij.lang.javascript.buildTools.bundler

/**
 * One `resolve.alias` entry: the paths the alias stands for, and whether it matches only the exact import text (an
 * alias name ending in `$`) rather than serving as a prefix of longer paths.
 */
data class WebBundlerResolveAlias(val paths: List<String>, val exact: Boolean = false)
