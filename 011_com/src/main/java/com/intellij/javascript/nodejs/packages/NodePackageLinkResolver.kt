/*
 * Maps a file reached through node_modules to its canonical location. When the canonical
 * dependency root lies in a pnpm `.pnpm` store and the original root is a symlink, it redirects
 * instead to the directory named by a `file:` dependency in the owning package.json. resolve
 * drives the flow: canonicalize, find both dependency roots, try the pnpm redirection, then
 * reapply the file's path inside its root onto the redirected root. Every failed step falls back
 * to the canonical file, or to the original file when the two are the same. The object keeps no
 * state between calls.
 */
package com.intellij.javascript.nodejs.packages

import com.intellij.javascript.nodejs.NodeModuleSearchUtil
import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager
import com.intellij.lang.javascript.modules.NodeModuleUtil
import com.intellij.openapi.vfs.VFileProperty
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

/**
 * Resolves a hard link "package" dir (like in pnpm) to the "real"/source dir.
 */
internal object NodePackageLinkResolver {
  private const val FILE_SCHEME = "file:"

  /**
   * Example: original `app/node_modules/lib/index.js` has canonical
   * `app/node_modules/.pnpm/lib@1/node_modules/lib/index.js`. If the package.json found for
   * `app/node_modules` is `app/package.json` and declares lib as `file:../lib`, the root becomes
   * the `lib` sibling of `app`, and `index.js` is looked up there.
   */
  fun resolve(originalFile: VirtualFile): VirtualFile {
    val canonicalFile: VirtualFile = originalFile.getCanonicalFile() ?: return originalFile
    // Equal files mean no link was followed, so the original is returned without searching for
    // dependency roots.
    if (canonicalFile == originalFile) return originalFile
    val canonicalDependencyRoot: VirtualFile = NodeModuleSearchUtil.findDependencyRoot(canonicalFile) ?: return canonicalFile
    val originalDependencyRoot: VirtualFile = NodeModuleSearchUtil.findDependencyRoot(originalFile) ?: return canonicalFile
    val correctDependencyRoot: VirtualFile = tryResolveDependencyRootAsPnpmHardLink(originalDependencyRoot, canonicalDependencyRoot) ?: return canonicalFile
    val relativePath: String = findRelativePath(originalFile, originalDependencyRoot, canonicalFile, canonicalDependencyRoot) ?: return canonicalFile
    return correctDependencyRoot.findFileByRelativePath(relativePath) ?: canonicalFile
  }

  private fun findRelativePath(
    originalFile: VirtualFile,
    originalDependencyRoot: VirtualFile,
    canonicalFile: VirtualFile,
    canonicalDependencyRoot: VirtualFile
  ): String? {
    val originalRelativePath: String = VfsUtil.getRelativePath(originalFile, originalDependencyRoot)!!
    val canonicalRelativePath: String = VfsUtil.getRelativePath(canonicalFile, canonicalDependencyRoot)!!
    // The redirected root is used only when both files sit at the same position inside their own
    // roots; otherwise null makes resolve fall back to the canonical file.
    return if (originalRelativePath == canonicalRelativePath) originalRelativePath else null
  }

  /**
   * With pnpm the real package is stored under `node_modules/.pnpm/<package dir>/node_modules/package`,
   * so there should be a symlink between `node_modules/package -> node_modules/.pnpm/<package dir>/node_modules/package`.
   * However, canonical files of them are the same, something like this: `project/node_modules/.pnpm/<package dir>/node_modules/package`.
   * So we need to create a "virtual" link based on the `package.json` dependency version (like file:../package), and resolve it.
   */
  private fun tryResolveDependencyRootAsPnpmHardLink(
    originalDependency: VirtualFile,
    canonicalDependency: VirtualFile
  ): VirtualFile? {
    // Both conditions must hold: the canonical root sits in the pnpm layout, and the original root
    // is itself a symlink.
    if (!isPnpmHardLink(canonicalDependency)) return null
    if (!originalDependency.`is`(VFileProperty.SYMLINK)) return null
    // The name keeps its scope, for example `@scope/pkg`, so it matches the keys of
    // allDependencyEntries.
    val (nodeModulesDir, dependencyName) = findNodeModulesAndDependencyName(originalDependency) ?: return null
    val packageJson: VirtualFile = NodeModuleUtil.findPackageJsonByNodeModules(nodeModulesDir) ?: return null
    val declaredDependency: PackageJsonData.PackageJsonDependencyEntry = PackageJsonData.getOrCreate(packageJson).allDependencyEntries[dependencyName] ?: return null
    val versionRange: String = declaredDependency.versionRange
    return tryResolveDependency(packageJson, versionRange)
  }

  private fun tryResolveDependency(
    packageJson: VirtualFile,
    versionRange: String
  ): VirtualFile? {
    // Only `file:` specs resolve: `file:../lib` gives `../lib`, looked up from the package.json's
    // directory. A plain range such as `^1.0.0` yields null.
    if (versionRange.startsWith(FILE_SCHEME)) {
      val path = versionRange.substring(FILE_SCHEME.length)
      return packageJson.getParent()?.findFileByRelativePath(path)
    }
    return null
  }

  private const val DOT_PNPM = ".pnpm"

  private fun isPnpmHardLink(dirToResolve: VirtualFile): Boolean {
    if (!dirToResolve.isDirectory()) return false
    val lowerNodeModulesDir = getLowerNodeModules(dirToResolve) ?: return false
    val dotPnpmDir = lowerNodeModulesDir.getParent()?.getParent() ?: return false
    if (dotPnpmDir.getName() != DOT_PNPM) return false
    val realNodeModulesDir = dotPnpmDir.getParent()
    return NodeModulesDirectoryManager.isNodeModulesDir(realNodeModulesDir)
  }

  private fun getLowerNodeModules(dir: VirtualFile): VirtualFile? {
    var result: VirtualFile = dir.getParent() ?: return null
    var parentName: CharSequence = result.getNameSequence()
    if (NodeModuleSearchUtil.isScopeDirName(parentName)) {
      result = result.getParent() ?: return null
      parentName = result.getName()
    }
    return if (NodeModulesDirectoryManager.isNodeModulesDirName(parentName)) result else null
  }

  private fun findNodeModulesAndDependencyName(dependency: VirtualFile): Pair<VirtualFile, String>? {
    var nodeModulesDir = dependency.getParent() ?: return null
    var parentName = nodeModulesDir.getName()
    var dependencyName = dependency.getName()
    if (NodeModuleSearchUtil.isScopeDirName(parentName)) {
      dependencyName = "$parentName/$dependencyName"
      nodeModulesDir = nodeModulesDir.getParent() ?: return null
      parentName = nodeModulesDir.getName()
    }
    if (!NodeModulesDirectoryManager.isNodeModulesDirName(parentName)) return null
    return Pair(nodeModulesDir, dependencyName)
  }
}
