package com.intellij.lang.javascript.buildTools.bundler

/**
 * What one config evaluation changed: RESOLVE_CHANGED when the config differs, ROOTS_CHANGED when
 * its output differs as well (which also changes resolve).
 */
enum class WebBundlerConfigChange(val resolveChanged: Boolean, val rootsChanged: Boolean) {
  UNMODIFIED(false, false),
  RESOLVE_CHANGED(true, false),
  ROOTS_CHANGED(true, true)
}
