/*
 * Computes the set of typings packages to suggest for a project from the dependencies declared in
 * its package.json files. Each dependency whose name appears in a registry-configured list is
 * mapped to a typings package name and a typings version looked up in the external-definitions
 * registry. Dependencies with no matching typings version are dropped. A typings package is added
 * only once, and only when the project does not already provide explicit definitions for it.
 */
package com.intellij.lang.javascript.library.typings

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile

class TypeScriptPackageJsonExternalDefinitionsContributor : TypeScriptExternalDefinitionsContributor {
  override fun getTypeDefinitions(project: Project): Set<TypeScriptPackageName> {
    // A disposed project yields an empty set without touching its services.
    if (project.isDisposed){
      return emptySet()
    }
    val typeDefinitions = mutableSetOf<TypeScriptPackageName>()

    val packageJsonFiles = getProjectPackageJsonFiles(project)
    val supportedPackages = getSupportedExternalDefinitions()

    for (packageJson in packageJsonFiles) {
      if (!packageJson.isValid) {
        continue
      }

      val depsData = PackageJsonData.getOrCreate(packageJson)

      for ((name, entry) in depsData.allDependencyEntries) {
        // Empty dependency names are skipped before the lookup in the supported set.
        if (name.isNotEmpty() && supportedPackages.contains(name)) {
          val sourcePackage = TypeScriptPackageName(name, parseVersionFromPackageJson(entry.versionRange))
          val typingsVersion = TypeScriptExternalDefinitionsRegistry.getInstance()
                                 .findMatchedTypingsVersion(sourcePackage) ?: continue
          val typingsPackage = TypeScriptPackageName(getTypingsPackageName(sourcePackage.name), typingsVersion)
          // The explicit-definitions check receives every package.json file of the project, not
          // only the one being scanned.
          if (!typeDefinitions.contains(typingsPackage) &&
              !TypeScriptExternalDefinitionsService.areExplicitDefinitionsForPackageProvided(project, sourcePackage, typingsPackage, packageJsonFiles)) {
            typeDefinitions.add(typingsPackage)
          }
        }
      }
    }

    return typeDefinitions
  }

  private fun getProjectPackageJsonFiles(project: Project): Collection<VirtualFile> =
    PackageJsonFileManager.getInstance(project).validPackageJsonFiles

  companion object {
    private const val REGISTRY_KEY = "typescript.external.type.definitions.packages"
    /**
     * Lowercases the comma-separated registry value and splits it into a set; entries are not
     * trimmed.
     */
    private fun getSupportedExternalDefinitions() =
      Registry.get(REGISTRY_KEY).asString().toLowerCase().split(",").toSet()
  }
}
