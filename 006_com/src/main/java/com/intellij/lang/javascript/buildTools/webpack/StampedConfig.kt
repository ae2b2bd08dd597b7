package com.intellij.lang.javascript.buildTools.webpack

/**
 * The evaluated webpack config as the cache keeps and persists it: the config, the modification
 * stamp of the config file it was read from (-1: none, a reset) and the cache format version.
 */
data class StampedConfig(var config: WebPackConfig = WebPackConfig(), var timestamp: Long = -1, var version: Int = -1)
