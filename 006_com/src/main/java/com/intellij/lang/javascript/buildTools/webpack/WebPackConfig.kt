/*
 * Holds the resolve and output sections of a webpack config, with value equality over both. The
 * emptiness checks look only at resolve: module dirs, roots, aliases and extensions.
 */
package com.intellij.lang.javascript.buildTools.webpack

class WebPackConfig(var resolve: WebPackResolve = WebPackResolve(), var output: WebPackOutput = WebPackOutput()) {
  /**
   * Output is ignored, so a config with only output set still counts as empty.
   */
  val isEmpty get() = isEmptyRoots && resolve.alias.isEmpty() && resolve.extensions.isNullOrEmpty()
  val isEmptyRoots get() = resolve.anyModules().isEmpty() && resolve.roots.isEmpty()
  fun extensions(): List<String> = resolve.extensions.orEmpty()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as WebPackConfig

    if (resolve != other.resolve) return false
    if (output != other.output) return false

    return true
  }

  override fun hashCode(): Int {
    // Combines the two section hashes with the usual factor of 31, matching the fields compared in
    // equals.
    var result = resolve.hashCode()
    result = 31 * result + output.hashCode()
    return result
  }
}
