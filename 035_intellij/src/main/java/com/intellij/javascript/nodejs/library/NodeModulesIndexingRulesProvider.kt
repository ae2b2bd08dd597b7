package com.intellij.javascript.nodejs.library

object NodeModulesIndexingRulesProvider {

  /**
   * While indexing libraries, the modules listed in the value of the map
   * are additionally included for the module listed in the key of the map.
   */
  private val additionalInclusions: Map<String, List<String>> = mapOf(
    "nuxt" to listOf("@nuxt/vue-app", "@nuxt/config", "@nuxt/types"),
  )

  /**
   * Directories that should be excluded during indexing libraries
   *
   * [module name]->[directories to exclude]
   *
   * Directories listed for "*" are excluded for every module.
   */
  private val excludedDirs: Map<String, List<String>> = mapOf(
    "*" to listOf("test", "tests", "spec", "specs", "node_modules"),
    "pretty-format" to listOf("build/plugins", "build/ts3.4/plugins")
  )

  /**
   * Default set of excluded dev dependencies.
   */
  private val excludedDevModules: Set<String> = setOf(
    "typescript",
    "@angular/language-service",
    "babel-cli",
    "prettier"
  )

  /**
   * Default set of excluded indirect dependencies.
   *
   * The excluded dev dependencies are excluded as indirect dependencies too.
   */
  private val excludedIndirectModules: Set<String> = setOf(
    "babel-jest",
    "chokidar",
    "dotenv", "dotenv-expand",
    "fast-glob",
    "pretty-error",
    "html-webpack-plugin",
    "realpath-native",
    "source-map",
    "upath",
    "worker-farm"
  ) + excludedDevModules

  /**
   * Unknown modules get an empty list, not null.
   */
  fun getAdditionalInclusions(moduleName: String): List<String> = additionalInclusions[moduleName] ?: emptyList()

  /**
   * Module-specific directories come first, then the "*" ones. For "pretty-format" that is
   * build/plugins, build/ts3.4/plugins, test, tests, spec, specs, node_modules. A null or unlisted
   * name yields only the "*" list.
   */
  fun getExcludedDirs(moduleName: String?): List<String> {
    val values = excludedDirs[moduleName] ?: listOf()
    return values + (excludedDirs["*"] ?: listOf())
  }

  /**
   * Also true for every excluded dev module, since those are merged into excludedIndirectModules.
   */
  fun isIndirectDependencyExcluded(moduleName: String): Boolean = excludedIndirectModules.contains(moduleName)

  fun isDevDependencyExcluded(moduleName: String): Boolean = excludedDevModules.contains(moduleName)

}
