package com.intellij.lang.javascript.buildTools.bundler

/**
 * Persisted settings of one bundler: the configured config file path (system-independent, null when
 * none) and the configuration mode (null when never set).
 */
open class WebBundlerConfiguration {
  var path: String? = null
  var mode: WebBundlerConfigurationMode? = null
}
