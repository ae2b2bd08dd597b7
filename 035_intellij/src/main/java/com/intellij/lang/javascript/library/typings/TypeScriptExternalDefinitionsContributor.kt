/*
 * Declares an extension point whose implementations each return a set of TypeScript package names
 * for a given project.
 */
package com.intellij.lang.javascript.library.typings

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface TypeScriptExternalDefinitionsContributor {
  fun getTypeDefinitions(project: Project): Set<TypeScriptPackageName>

  companion object {
    // Exposes the point's id as a static field for Java callers.
    @JvmStatic
    val EP_NAME : ExtensionPointName<TypeScriptExternalDefinitionsContributor> = ExtensionPointName.create("com.intellij.javascript.library.externalDefinitionsContributor")
  }
}
