/*
 * Extension point through which plugins report the typings packages a project needs.
 */
package com.intellij.lang.javascript.library.typings

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

import kotlin.jvm.JvmStatic

interface TypeScriptExternalDefinitionsContributor {

  /**
   * Each returned entry needs a typings package name and a non-null version; the service skips
   * other entries with a warning.
   */
  fun getTypeDefinitions(project: Project): Set<TypeScriptPackageName>

  companion object {
    @JvmStatic
    val EP_NAME: ExtensionPointName<TypeScriptExternalDefinitionsContributor> = ExtensionPointName.create(
      "com.intellij.javascript.library.externalDefinitionsContributor")
  }
}
