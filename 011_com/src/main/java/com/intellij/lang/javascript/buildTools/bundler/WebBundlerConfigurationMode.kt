package com.intellij.lang.javascript.buildTools.bundler

/**
 * How a bundler finds its config file: NONE is the unset state that WebBundlerConfigManager.applySettings
 * turns into MANUAL (a path is set) or AUTO (none is).
 */
enum class WebBundlerConfigurationMode {
  NONE,
  AUTO,
  MANUAL,
  DISABLED
}
