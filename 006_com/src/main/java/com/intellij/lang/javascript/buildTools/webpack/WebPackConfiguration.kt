package com.intellij.lang.javascript.buildTools.webpack

/** The persisted webpack settings: the config file path, null for the detected default. */
data class WebPackConfiguration(var path: String? = null)
