package com.intellij.lang.javascript.buildTools.bundler

/** The stored state of the web bundler config cache: the evaluated configs that are kept between sessions. */
class WebBundlerConfigCacheState(var configs: List<WebBundlerStampedConfig> = emptyList())
