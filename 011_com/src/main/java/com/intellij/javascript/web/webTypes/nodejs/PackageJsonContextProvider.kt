/*
 * Scores how close each requested package dependency is to a directory by walking every
 * package.json above it and the node_modules folder found for each. A package.json's base score is
 * the directory's depth minus the depth of the folder holding that package.json, so nearer files
 * score lower. Being listed adds a fraction based on dependency type, and being installed in
 * node_modules adds 0.1. For each dependency only the lowest score is kept, and the scores are
 * returned with the node_modules and package.json modification trackers.
 */
package com.intellij.javascript.web.webTypes.nodejs

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager
import com.intellij.javascript.nodejs.packageJson.PackageJsonFileManager
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.modules.NodeModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.webSymbols.context.DependencyProximityProvider
import com.intellij.webSymbols.context.DependencyProximityProvider.DependenciesKind

class PackageJsonContextProvider : DependencyProximityProvider {

  override fun calculateProximity(
    project: Project,
    dir: VirtualFile,
    dependencies: Set<String>,
    dependenciesKind: DependenciesKind,
  ): DependencyProximityProvider.Result {
    // Only package-manager dependencies are scored; any other kind gets an empty result.
    if (dependenciesKind != DependenciesKind.PackageManagerDependency) return DependencyProximityProvider.Result()
    val contextSegments = dir.score()
    val result = mutableMapOf<String, Double>()
    PackageJsonUtil.processUpPackageJsonFilesInAllScope(dir) { config ->
      val parent = config.parent
      val data = PackageJsonData.getOrCreate(config)
      val parentScore = parent.score()
      // With dir /a/b/c (score 4) and a package.json in /a/b (parent score 3), packageJsonScore is
      // 1; a package.json in dir itself gives 0.
      val packageJsonScore = contextSegments - parentScore
      data.allDependencyEntries.asSequence()
        .filter { dependencies.contains(it.key) }
        .forEach { (name, entry) ->
          // Lower score means higher proximity - lower boost
          result.merge(name, packageJsonScore + (entry.dependencyType.ordinal / 100.0)) { a, b -> minOf(a, b) }
        }
      // A dependency counts as installed only if the node_modules folder has a valid directory at
      // its name. That directory scores 0.1 above a listing in the same package.json.
      NodeModuleUtil.findNodeModulesByPackageJson(config)
        ?.let { nodeModules ->
          val nodeModulesScore = packageJsonScore + 0.1
          dependencies.asSequence()
            .filter { nodeModules.findFileByRelativePath(it)?.takeIf { f -> f.isValid && f.isDirectory } != null }
            .forEach { result.merge(it, nodeModulesScore) { a, b -> minOf(a, b) } }
        }
      // Returning true keeps the walk going up to the remaining package.json files.
      true
    }
    // The trackers go back with the scores so callers can tell when node_modules or package.json
    // contents have changed.
    return DependencyProximityProvider.Result(
      result,
      listOf(
        NodeModulesDirectoryManager.getInstance(project).nodeModulesDirChangeTracker,
        PackageJsonFileManager.getInstance(project).modificationTracker,
      )
    )
  }

  /**
   * Counts this file plus every ancestor, so a root gives 1 and "/a/b" gives 3 (no file gives 0).
   */
  private fun VirtualFile?.score(): Int {
    var result = 0
    var current: VirtualFile? = this
    while (current != null) {
      current = current.parent
      result++
    }
    return result
  }

}
