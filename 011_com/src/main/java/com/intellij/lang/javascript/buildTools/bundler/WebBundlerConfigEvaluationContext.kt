package com.intellij.lang.javascript.buildTools.bundler

import com.intellij.openapi.vfs.VirtualFile

/**
 * Key of one cached config evaluation: the config file, the directory it is evaluated in (null for
 * the default one) and the id of the bundler that evaluates it.
 */
data class WebBundlerConfigEvaluationContext(val file: VirtualFile, val workingDir: String?, val bundlerId: String)
