/*
 * Installs a requested TypeScript version from npm into a per-version cache directory and returns
 * the path of its typescript package. If the package is already there, nothing is installed.
 * install checks isInstalled, creates the directory, prepares Node.js, finds the directory in the
 * VFS, runs npm, then checks again. For major version 7 and above, the check also needs a native
 * binary under the @typescript scope. install is synchronized on the object, so only one install
 * runs at a time.
 */
package com.intellij.lang.typescript.service

import com.intellij.javascript.debugger.NodeJsAppRule
import com.intellij.lang.javascript.linter.InstallNpmModules
import com.intellij.lang.typescript.lsp.getBinaryName
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.text.SemVer
import com.intellij.util.text.nullize
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

object TypeScriptServiceInstaller {
  private val logger = Logger.getInstance(TypeScriptServiceInstaller::class.java)

  // Uses the directory from "agent.persistent.cache" when it is set and not blank,
  // otherwise falls back to the IDE system directory.
  private fun rootCacheDirectory(): Path =
    System.getProperty("agent.persistent.cache").nullize(nullizeSpaces = true)?.let { Path.of(it) }
    ?: PathManager.getSystemDir()

  /**
   * Each version gets its own directory; for example, version 5.3.0 resolves to
   * <root>/ts-js-service/5.3.0.
   */
  private fun cacheDirectory(version: String): Path =
    rootCacheDirectory().resolve("ts-js-service").resolve(version)

  fun typescriptPath(version: String): Path =
    cacheDirectory(version).resolve("node_modules").resolve("typescript")

  private fun isInstalled(version: String): Boolean {
    if (!Files.isDirectory(typescriptPath(version))) return false
    // typescript-go versions (7.x and later) also require the native binary
    // from a package under the @typescript scope.
    return !isTsGoVersion(version) || isTsGoBinaryInstalled(version)
  }

  /**
   * A version that does not parse as SemVer counts as major 0, so it is never treated as
   * typescript-go; for example, 7.0.0 gives 7 and qualifies, while 5.9.0 does not.
   */
  private fun isTsGoVersion(version: String): Boolean =
    (SemVer.parseFromText(version)?.major ?: 0) >= 7

  private fun isTsGoBinaryInstalled(version: String): Boolean {
    val typescriptScope = cacheDirectory(version).resolve("node_modules").resolve("@typescript")
    if (!Files.isDirectory(typescriptScope)) return false
    // Any package directory in the scope qualifies if its lib folder holds a regular file with one
    // of the names from getBinaryName.
    return typescriptScope.listDirectoryEntries().any { packageDir ->
      val libDir = packageDir.resolve("lib")
      Files.isDirectory(libDir) && getBinaryName().any { binaryName -> Files.isRegularFile(libDir.resolve(binaryName)) }
    }
  }

  @Synchronized
  fun install(version: String): String {
    val typescriptPath = typescriptPath(version)
    if (isInstalled(version)) return typescriptPath.toString()

    val cacheDirectory = cacheDirectory(version)
    Files.createDirectories(cacheDirectory)

    // Prepare the NodeJS runtime before handing the cache directory to npm.
    val nodeJsAppRule = NodeJsAppRule.DEFAULT
    nodeJsAppRule.executeBefore()

    val cacheVirtualFile = VirtualFileManager.getInstance().refreshAndFindFileByNioPath(cacheDirectory)
                           ?: error("Cannot find VFS entry for the TypeScript service cache directory: $cacheDirectory")

    logger.info("Installing typescript@$version into $cacheDirectory")
    InstallNpmModules(nodeJsAppRule).installNpmPackage(cacheVirtualFile, "typescript@$version", "--force")

    // Throws IllegalStateException when npm has finished but the package or the native binary is
    // still absent.
    check(isInstalled(version)) { "typescript@$version was not installed into $typescriptPath" }
    return typescriptPath.toString()
  }
}
