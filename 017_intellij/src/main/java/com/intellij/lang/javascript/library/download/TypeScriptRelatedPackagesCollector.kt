/*
 * Collects, in discovery order, the names of "@types/" packages that a package depends on directly
 * or through other "@types/" packages, with the "@types/" prefix removed. The walk starts at the
 * package.json in packageDirectoryFile, pops package.json files from a stack and looks each
 * "@types/" dependency up as a child of typesDirectory. A visited set stops cycles and repeats, so
 * each package appears once.
 */
package com.intellij.lang.javascript.library.download

import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.Stack
import java.io.File
import java.util.ArrayList
import java.util.LinkedHashSet

class TypeScriptRelatedPackagesCollector(private val packageDirectoryFile: File,
                                         private val typesDirectory: VirtualFile) {

  fun collectShortPackageNames(): List<String> {
    // Looks up the directory in the virtual file system with refresh enabled, run inside a write
    // action.
    val mainPackageDirectory = WriteAction.compute<VirtualFile, RuntimeException> {
      VfsUtil.findFileByIoFile(packageDirectoryFile, true)
    }
    // A missing directory or a directory without package.json gives an empty list.
    if (mainPackageDirectory == null) return emptyList()
    val mainPackageJson = PackageJsonUtil.findChildPackageJsonFile(mainPackageDirectory) ?: return emptyList()

    val result = ArrayList<String>()
    val toProcess = Stack(mainPackageJson)
    val processedPackageJsonFiles = LinkedHashSet<VirtualFile>()
    // The starting file counts as visited, so a dependency cycle leading back to it adds nothing.
    processedPackageJsonFiles.add(mainPackageJson)
    while (!toProcess.isEmpty()) {
      val newPackageJson = toProcess.pop()
      val data = PackageJsonUtil.getOrCreateData(newPackageJson)
      for (dependency in data.allDependencies) {
        if (dependency.startsWith("@types/")) {
          // For example "@types/node" becomes "node", which is then looked up as
          // typesDirectory/node.
          val realPackageName = dependency.substring("@types/".length)
          val directory = typesDirectory.findChild(realPackageName)
          val candidatePackageJson = PackageJsonUtil.findChildPackageJsonFile(directory)
          // A dependency is skipped when no package.json is found; add returns false for files
          // already seen, so each package is recorded and pushed once.
          if (candidatePackageJson != null && processedPackageJsonFiles.add(candidatePackageJson)) {
            result.add(realPackageName)
            toProcess.add(candidatePackageJson)
          }
        }
      }
    }
    return result
  }
}
