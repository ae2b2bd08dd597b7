/*
 * Finds the installed packages that a package's package.json leads to, following dependencies
 * transitively through the modules directory. The search starts from the package.json in
 * packageDirectory and pops package.json files from a stack, which makes it depth-first. Each
 * dependency name is passed through a mapping function and looked up under modulesDirectory, and
 * the package.json found there is queued in turn. A set of package.json files already visited
 * stops cycles and repeats.
 */
package com.intellij.lang.javascript.library.download

import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.lang.javascript.library.typings.getSourcePackageName
import com.intellij.lang.javascript.library.typings.isTypingsPackage
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.Stack

class TypeScriptRelatedPackagesCollector(private val packageDirectory: VirtualFile, private val modulesDirectory: VirtualFile) {

  fun collectShortPackageNames() = collectPackageNames { packageName ->
    if (isTypingsPackage(packageName))
      getSourcePackageName(packageName)
    else
      null
  }

  fun collectFullPackageNames() = collectPackageNames { it }

  private fun collectPackageNames(nameGetter: (String) -> String?): Set<String> {
    // If packageDirectory has no package.json, the result is an empty set.
    val mainPackageJson = PackageJsonUtil.findChildPackageJsonFile(packageDirectory) ?: return emptySet()
    val result = mutableSetOf<String>()
    val toProcess = Stack(mainPackageJson)
    // The start file is put in the set first, so a dependency that resolves back to it is neither
    // added nor walked again.
    val processedPackageJsonFiles = mutableSetOf(mainPackageJson)
    while (toProcess.isNotEmpty()) {
      val currentPackageJson = toProcess.pop()
      PackageJsonUtil.getOrCreateData(currentPackageJson).allDependencies.forEach { packageName ->
        val newPackageName = nameGetter(packageName)
        if (!newPackageName.isNullOrEmpty()) {
          val directory = modulesDirectory.findFileByRelativePath(newPackageName)
          val candidatePackageJson = PackageJsonUtil.findChildPackageJsonFile(directory)
          // add() returns false for a package.json seen before, so each one is reported and queued
          // once.
          if (directory != null && candidatePackageJson != null && processedPackageJsonFiles.add(candidatePackageJson)) {
            result.add(newPackageName)
            toProcess.add(candidatePackageJson)
          }
        }
      }
    }
    return result
  }
}
