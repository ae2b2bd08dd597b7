/*
 * A NodePackage named "Default" that stands for the given TypeScriptPackageName, taking its
 * version from it and a localized label built from its name.
 */
package com.intellij.lang.typescript.lsp

import com.intellij.javascript.nodejs.util.NodePackage
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.library.typings.TypeScriptPackageName
import com.intellij.util.text.SemVer

internal class JSExternalDefinitionsPackage(private val defaultPackage: TypeScriptPackageName) : NodePackage("Default") {
  override fun getVersion(): SemVer {
    return defaultPackage.version!!
  }

  override fun getPresentablePath(): String {
    return JavaScriptBundle.message("service.configurable.default", defaultPackage.name)
  }
}
