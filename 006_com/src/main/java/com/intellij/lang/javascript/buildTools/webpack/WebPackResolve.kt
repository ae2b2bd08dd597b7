package com.intellij.lang.javascript.buildTools.webpack

/**
 * The "resolve" section of an evaluated webpack config: module aliases, extensions tried in order (null when the
 * config sets none), root directories and module directories.
 */
data class WebPackResolve(var alias: Map<String, String> = emptyMap(),
                          var extensions: List<String>? = null,
                          var roots: List<String> = emptyList(),
                          var modules: List<String>? = null) {
  fun anyModules(): List<String> = modules.orEmpty()
}
