package com.intellij.lang.javascript.buildTools.webpack

/**
 * The "output" section of an evaluated webpack config: the output directory and the file name pattern.
 */
data class WebPackOutput(var path: String? = null, var filename: String? = null)
