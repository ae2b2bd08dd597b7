/*
 * Ranks IDE-library dependencies for web symbol context detection. Only names that the project's
 * JS library mappings associate with the project are reported, each with the highest proximity
 * value. Any other dependency kind gets an empty result.
 */
package com.intellij.javascript.web.webTypes.js

import com.intellij.lang.javascript.library.JSLibraryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.webSymbols.context.DependencyProximityProvider

class JSWebSymbolIdeLibraryProvider : DependencyProximityProvider {
  override fun calculateProximity(
    project: Project,
    dir: VirtualFile,
    dependencies: Set<String>,
    dependenciesKind: DependencyProximityProvider.DependenciesKind,
  ): DependencyProximityProvider.Result =
    when (dependenciesKind) {
      DependencyProximityProvider.DependenciesKind.IdeLibrary -> {
        val mappings = JSLibraryManager.getInstance(project).libraryMappings
        DependencyProximityProvider.Result(dependencies.filter {
          mappings.isAssociatedWithProject(it)
        }.associateWith {
          // Every associated library gets the same maximum value, so none ranks above another.
          Double.MAX_VALUE
        })
      }
      else -> DependencyProximityProvider.Result()
    }

}
