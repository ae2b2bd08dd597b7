/*
 * Builds one extra project library from the cached external TypeScript type definitions. Each
 * cached definition's package directory is looked up under node_modules in its typings version
 * path. That directory and the cached dependency packages found beside it become roots of a single
 * immutable synthetic library, shown as the project @types library. Definitions with no directory
 * or no cached dependency set are logged and make the service schedule an update. The version
 * directories themselves are the roots to watch.
 */
package com.intellij.lang.javascript.library.typings

import com.intellij.lang.javascript.library.JSSyntheticLibraryProvider
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider
import com.intellij.openapi.roots.SyntheticLibrary
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

class TypeScriptExternalDefinitionsRootsProvider : AdditionalLibraryRootsProvider(), JSSyntheticLibraryProvider {
  /**
   * Wraps the delegate library so it has a fixed display name and no location string or icon.
   */
  private class DynamicExternalDefinitionsLibrary(delegateLibrary: SyntheticLibrary) :
      TypeScriptDefinitionsSyntheticLibrary(delegateLibrary), ItemPresentation {

    override fun getPresentableText() = "Project @types/*"

    override fun getLocationString() = null

    override fun getIcon(unused: Boolean) = null
  }

  override fun getAdditionalProjectLibraries(project: Project): Collection<SyntheticLibrary> {
    val installService = TypeScriptExternalDefinitionsService.getInstance(project)
    val externalDefinitions = installService.cachedExternalDefinitions
    val roots = mutableMapOf<String, VirtualFile>()
    val invalidPackages = mutableListOf<TypeScriptPackageName>()
    for (definition in externalDefinitions) {
      val typingsVersionPath = TypeScriptExternalDefinitionsRegistry.getTypingsVersionPath(definition) ?: continue
      val nodeModulesDir = LocalFileSystem.getInstance().findFileByPath(FileUtil.join(typingsVersionPath, "node_modules"))?.takeIf { it.isValid }
      val moduleDir = nodeModulesDir?.findFileByRelativePath(definition.name)?.takeIf { it.isValid }
      val dependentPackages = getDependentPackages(definition)
      // An empty dependency set still counts as valid; only a null result, meaning no cached
      // dependency data, marks the package invalid.
      if (moduleDir == null || dependentPackages == null) {
        invalidPackages += definition
        continue
      }
      // Plain assignment overwrites an earlier entry. If a previous definition added "node" as a
      // dependency and a later definition is "node" itself, the later package directory wins.
      roots[definition.name] = moduleDir
      // dependencies are resolved in the same node_modules; the first root found for a name is kept
      for (moduleName in dependentPackages) {
        nodeModulesDir?.findFileByRelativePath(moduleName)?.takeIf { it.isValid }?.let { roots.putIfAbsent(moduleName, it) }
      }
    }
    if (invalidPackages.isNotEmpty()) {
      LOG.info("Invalid packages provided: $invalidPackages")
      // This is called once per pass, however many packages failed.
      installService.scheduleUpdate()
    }
    // With no roots, no library is returned at all rather than an empty one.
    if (roots.isEmpty()) return mutableListOf()
    return mutableListOf(DynamicExternalDefinitionsLibrary(SyntheticLibrary.newImmutableLibrary(roots.values.toList())))
  }

  override fun getRootsToWatch(project: Project): Collection<VirtualFile> {
    val installService = TypeScriptExternalDefinitionsService.getInstance(project)
    val externalDefinitions = installService.cachedExternalDefinitions
    val result = mutableSetOf<VirtualFile>()
    for (definition in externalDefinitions) {
      // Definitions with no version path, or whose directory is missing or invalid, add nothing.
      // The set keeps one entry for a version directory shared by several definitions.
      result += TypeScriptExternalDefinitionsRegistry.getTypingsVersionPath(definition)?.let {
        LocalFileSystem.getInstance().findFileByPath(it)?.takeIf { it.isValid }
      } ?: continue
    }
    return result
  }

  private fun getDependentPackages(typingsPackage: TypeScriptPackageName): Set<String>? {
    val cachedModuleDependencies = TypeScriptExternalDefinitionsRegistry.getInstance().getCachedModuleDependencies(typingsPackage)
    return cachedModuleDependencies
  }

  companion object {
    private val LOG = Logger.getInstance(TypeScriptExternalDefinitionsRootsProvider::class.java)
  }
}
