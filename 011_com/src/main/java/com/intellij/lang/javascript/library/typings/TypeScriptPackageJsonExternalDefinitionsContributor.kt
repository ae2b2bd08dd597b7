/*
 * Works out which typings packages a project should get, based on the dependencies in its
 * "package.json" files. The list of files is read first. Each dependency named in a registry list
 * is collected with its version range. Each one is then mapped to a typings package through the
 * typings registry. Last, any typings already linked to the project or already declared as a
 * dependency are dropped. Each step that touches project state runs in its own read action and
 * returns an empty result if the project has been disposed.
 */
package com.intellij.lang.javascript.library.typings

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry

/**
 * Supplies typings packages using "package.json" files of a project.
 *
 * Dependencies listed in the "typescript.external.type.definitions.packages" registry value
 * are mapped to their matching typings packages. Typings that are already associated with the
 * project or declared as a dependency in some "package.json" are skipped.
 *
 * @see [TypeScriptExternalDefinitionsContributor]
 */
internal class TypeScriptPackageJsonExternalDefinitionsContributor : TypeScriptExternalDefinitionsContributor {

  companion object {

    /**
     * Its value is a comma-separated list of package names, matched case-insensitively against the
     * registry side only.
     */
    private const val REGISTRY_KEY = "typescript.external.type.definitions.packages"

    private fun getSupportedExternalDefinitions(): Set<String> {
      // The value is lowercased and split on commas with no trimming, so a dependency name must
      // equal one entry exactly to count as supported.
      return Registry.get(REGISTRY_KEY).asString().lowercase().split(",").toSet()
    }

  }

  override fun getTypeDefinitions(project: Project): Set<TypeScriptPackageName> {
    if (project.isDisposed)
      return emptySet()

    val packageJsonFilesData = getProjectPackageJsonData(project)

    val supportedPackages = getSupportedExternalDefinitions()

    val usedPackages = ReadAction
      .compute<Set<TypeScriptPackageName>, RuntimeException> {
        // The project can be disposed between the earlier read action and this one, so it is
        // checked again here.
        if (project.isDisposed) return@compute emptySet<TypeScriptPackageName>()
        val packages = mutableSetOf<TypeScriptPackageName>()

        packageJsonFilesData.forEach { packageJsonData ->
          val packageJson = packageJsonData.packageJsonFile
          // Files that became invalid since the list was built are skipped rather than read.
          if (packageJson.isValid) {
            packageJsonData.allDependencyEntries.forEach { (name, entry) ->
              if (name.isNotEmpty()
                  && name in supportedPackages
                  && isTypeDefinitionsInstallAvailable(name, packageJson, project)) {
                // The version range of the dependency entry is parsed into the version stored with
                // the source package name.
                packages.add(TypeScriptPackageName(name, parseVersionFromPackageJson(entry.versionRange)))
              }
            }
          }
        }
        packages
      }

    // Runs outside a read action; a source package with no matched typings version is dropped by
    // mapNotNull.
    val typingsPackages = usedPackages
      .mapNotNull { sourcePackage ->
        TypeScriptExternalDefinitionsRegistry.getInstance().findMatchedTypingsVersion(sourcePackage)?.let {
          TypeScriptPackageName(getTypingsPackageName(sourcePackage.name), it)
        }
      }

    return ReadAction
      .compute<Set<TypeScriptPackageName>, RuntimeException> {
        if (project.isDisposed) return@compute emptySet<TypeScriptPackageName>()
        // Collects into a LinkedHashSet, which keeps the mapping order and merges duplicate
        // typings produced by different source packages.
        typingsPackages.filterNotTo(LinkedHashSet()) { typingsPackage ->
          areExplicitDefinitionsForPackageProvided(project, typingsPackage, packageJsonFilesData)
        }
      }
  }

  /**
   * Returns true if a global library with the typings name is linked to the project through
   * settings, or if any package.json lists that name as a dependency of any type.
   */
  private fun areExplicitDefinitionsForPackageProvided(
    project: Project,
    typingsPackage: TypeScriptPackageName,
    packageJsonData: Collection<PackageJsonData>
  ): Boolean {
    val libAssociatedBySettings = isAnyGlobalLibAssociatedWithProject(project, typingsPackage.name)
    if (!libAssociatedBySettings) {
      val libAssociatedByDeps = packageJsonData.any { it.isDependencyOfAnyType(typingsPackage.name) }
      // typings declared as an explicit dependency are already provided
      if (libAssociatedByDeps) {
        return true
      }
    }
    else {
      return true
    }
    return false
  }

  private fun getProjectPackageJsonData(project: Project): List<PackageJsonData> {
    return ReadAction.compute<List<PackageJsonData>, RuntimeException> {
      if (project.isDisposed) return@compute emptyList()

      PackageJsonFileManager.getInstance(project).validPackageJsonFiles.map { PackageJsonData.getOrCreate(it) }
    }
  }

}
