package com.intellij.lang.javascript.buildTools.bundler

/**
 * What an evaluated bundler config tells about module resolution: the `resolve` section (aliases, root and module
 * directories, extensions) and the output directory. The default value is the empty config.
 */
data class WebBundlerConfig(
  val resolve: WebBundlerResolve = WebBundlerResolve(),
  val output: String? = null,
) {
  fun isEmpty(): Boolean = resolve.isEmpty() && output == null

  fun isEmptyRoots(): Boolean = resolve.roots.isEmpty() && resolve.anyModules().isEmpty()

  fun extensions(): List<String> = resolve.extensions
}

/**
 * The `resolve` section: aliases by name, absolute root directories, module directories (absolute, or names such as
 * node_modules looked up in every ancestor) and the extensions tried on imports without one.
 */
data class WebBundlerResolve(
  val alias: Map<String, WebBundlerResolveAlias> = emptyMap(),
  val roots: List<String> = emptyList(),
  val modules: List<String> = emptyList(),
  val extensions: List<String> = emptyList(),
) {
  /** The module directories other than the default node_modules, which module resolution searches anyway. */
  fun anyModules(): List<String> = modules.filter { it != NODE_MODULES }

  fun isEmpty(): Boolean = alias.isEmpty() && roots.isEmpty() && anyModules().isEmpty() && extensions.isEmpty()

  private companion object {
    const val NODE_MODULES = "node_modules"
  }
}
