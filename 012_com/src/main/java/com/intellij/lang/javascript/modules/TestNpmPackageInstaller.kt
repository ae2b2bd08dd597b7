package com.intellij.lang.javascript.modules

import com.intellij.javascript.debugger.NodeJsAppRule
import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.lang.javascript.linter.InstallNpmModules
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.testFramework.fixtures.CodeInsightTestFixture
import java.nio.file.Path

private const val PACKAGE_LOCKS_STORE_FOLDER_NAME = "_package-locks-store"

class TestNpmPackageInstaller(
  private val project: Project,
  private val fixture: CodeInsightTestFixture,
  private val nodeJsAppRule: NodeJsAppRule,
  private val copyPackageJson: Boolean = true,
  // When true, a stored-lock miss for a pinned spec throws instead of falling back to a real
  // `npm install`. Floating dist-tags ("@latest"/"@beta") are exempt and fall through to the real install.
  private val requireStoredLock: Boolean = false,
) {
  companion object {
    private val LOG = Logger.getInstance(TestNpmPackageInstaller::class.java)
  }

  /**
   * With a TestNpmPackage annotation, the spec is installed into installDir. Without it, an
   * existing package.json triggers a plain install, and no package.json means nothing is
   * installed.
   */
  fun installForTest(testClass: Class<*>, projectDir: VirtualFile, installSubdir: String? = null) {
    val installDir = if (installSubdir != null) {
      projectDir.findFileByRelativePath(installSubdir) ?: error("Subdirectory not found: $installSubdir")
    }
    else {
      projectDir
    }

    val packageJsonFile = installDir.findChild("package.json")
    val requestedTestNpmPackageSpec = testClass.getAnnotation(TestNpmPackage::class.java)?.packageSpec

    if (requestedTestNpmPackageSpec != null) {
      installRequestedTestNpmPackage(installDir, requestedTestNpmPackageSpec, packageJsonFile)
    }
    else {
      packageJsonFile?.let { installNodeModules(it.parent) }
    }
  }

  private fun installRequestedTestNpmPackage(projectDir: VirtualFile, requestedTestNpmPackageSpec: String, packageJsonFile: VirtualFile?) {
    if (!tryInstallRequestedTestNpmPackageWithStoredPackageLock(projectDir, requestedTestNpmPackageSpec, packageJsonFile)) {
      // Floating specs are detected only by these two suffixes. Any other spec counts as pinned.
      val isFloatingSpec = requestedTestNpmPackageSpec.endsWith("@latest") || requestedTestNpmPackageSpec.endsWith("@beta")
      if (requireStoredLock && !isFloatingSpec) {
        // Only a pinned spec is expected to be store-backed; a miss is a store-coverage gap.
        // Floating dist-tags ("@latest"/"@beta") can't have a pinned store entry and fall through
        // to the real install below.
        error("No stored 'package-lock.json' found for pinned spec '$requestedTestNpmPackageSpec' under '$PACKAGE_LOCKS_STORE_FOLDER_NAME'. " +
              "A silent unpinned install would defeat determinism -- regenerate the lock store (see its README) " +
              "or check the derived store-dir name.")
      }
      // The stored-lock path failed here, so the result depends on whatever the registry currently
      // serves.
      installNpmPackage(projectDir, requestedTestNpmPackageSpec)
      if (isFloatingSpec) {
        projectDir.findChild("package.json")?.let {
          val packageJsonData = PackageJsonData.getOrCreate(it)
          println("Installed packages: ${packageJsonData.allDependencyEntries.values.joinToString(", ") { "${it.name}@${it.versionRange}" }}")
        }
      }
      else {
        LOG.warn("Couldn't find 'package-lock.json' cache for $requestedTestNpmPackageSpec. The package was installed as is.")
      }
    }
  }

  /**
   * Try to find `package-lock.json` cache in the `_package-locks-store` folder (in testData).
   * The cache folder should have a name matching the [TestNpmPackage#packageSpec] annotation value.
   *
   * If `package.json` file contains other dependencies(with specific versions),
   * folder name for cache will be calculated including all of 'package.json' data
   */
  private fun tryInstallRequestedTestNpmPackageWithStoredPackageLock(
    installDir: VirtualFile,
    requestedTestNpmPackageSpec: String,
    existingPackageJsonFile: VirtualFile?,
  ): Boolean {
    val existingPkgData = existingPackageJsonFile?.let { PackageJsonData.getOrCreate(it) }
    val existingPkgModuleType = existingPkgData?.type

    // Sorted so the cache key doesn't depend on entry order
    val existingPkgDeps = existingPkgData?.allDependencyEntries?.map { (_, dep) ->
      convertNpmPackageSpecToFileSystemName("${dep.name}@${dep.parseVersion()?.toString() ?: dep.versionRange}")
    }?.sorted()?.joinToString("").orEmpty()

    val requestedPkgDirname = convertNpmPackageSpecToFileSystemName(requestedTestNpmPackageSpec) + existingPkgDeps
    val requestedPkgLockFilesCacheDirRelativePath = "$PACKAGE_LOCKS_STORE_FOLDER_NAME/$requestedPkgDirname"

    // An invalid derived name makes Path.of throw. That is treated as a miss and returns false at
    // the end.
    val requestedPkgLockFilesCacheDirPath = runCatching { Path.of(fixture.testDataPath, requestedPkgLockFilesCacheDirRelativePath) }.getOrNull()

    if (requestedPkgLockFilesCacheDirPath != null) {
      val cacheDirVirtualFile = VirtualFileManager.getInstance().findFileByNioPath(requestedPkgLockFilesCacheDirPath)

      if (cacheDirVirtualFile == null) {
        LOG.warn("No stored package-lock dir named '$requestedPkgDirname' under " +
                 "'${fixture.testDataPath}/$PACKAGE_LOCKS_STORE_FOLDER_NAME' " +
                 "(derived from '$requestedTestNpmPackageSpec' plus the test project's declared dependencies).")
        return false
      }

      // Copy cache directory to the test project using fixture API
      val projectDir = fixture.tempDirFixture.getFile(".") ?: error("Project directory not found")

      // Calculate relative path from projectDir to installDir
      val targetRelativePath = if (installDir == projectDir) {
        "."
      }
      else {
        // Assumes installDir lies under the temp project dir. For example, "/src/app" with project
        // "/src" gives "app".
        installDir.path.removePrefix(projectDir.path).removePrefix("/")
      }

      if (copyPackageJson) {
        // Copy entire directory including package.json
        fixture.copyDirectoryToProject(requestedPkgLockFilesCacheDirRelativePath, targetRelativePath)
      }
      else {
        // Copy only package-lock.json, not package.json
        val packageLockFile = cacheDirVirtualFile.findChild("package-lock.json")
                              ?: error("package-lock.json not found in cache directory: $requestedPkgLockFilesCacheDirRelativePath")

        val targetPath = if (targetRelativePath == ".") "package-lock.json" else "$targetRelativePath/package-lock.json"
        fixture.copyFileToProject("$requestedPkgLockFilesCacheDirRelativePath/package-lock.json", targetPath)
      }

      // Both copy branches must leave a lock in installDir, because the install below is meant to
      // follow it.
      val copiedPackageLockFile = installDir.findChild("package-lock.json")
                                  ?: error("package-lock.json was not copied from cache directory: $requestedPkgLockFilesCacheDirRelativePath")

      // Sync 'type' property from the original package.json
      if (existingPkgData != null) {
        installDir.findChild("package.json")?.let {
          val finalPackageJsonData = PackageJsonData.getOrCreate(it)
          // A stored package.json may omit 'type', but it may not contradict the test project's
          // value.
          if (finalPackageJsonData.type != null && finalPackageJsonData.type != existingPkgModuleType) {
            error("Can't sync 'type' property for $requestedTestNpmPackageSpec cache (${finalPackageJsonData.type})." +
                  " 'package.json' in test data has different 'type' property value: '${existingPkgData.type}'." +
                  " Please sync module types.")
          }
          if (existingPkgModuleType != null) {
            // Quoted because addPropToPackageJson inserts raw JSON. For example, module becomes
            // "\"module\"".
            addPropToPackageJson(project, it, "type", "\"$existingPkgModuleType\"")
          }
        }
      }

      // Runs only after the lock and 'type' are in place, so the install sees the final
      // package.json.
      installNodeModules(installDir)

      return true
    }
    return false
  }

  private fun convertNpmPackageSpecToFileSystemName(testNpmPackageSpec: String): String {
    return testNpmPackageSpec.replace(Regex("[@./]"), "_")
  }

  private fun installNodeModules(dir: VirtualFile) {
    val installNpmModules = InstallNpmModules(nodeJsAppRule)
    // Both install paths pass --force.
    installNpmModules.runNpmInstallCommand(dir, "--force")
  }

  private fun installNpmPackage(dir: VirtualFile, packageSpec: String) {
    val installNpmModules = InstallNpmModules(nodeJsAppRule)
    installNpmModules.installNpmPackage(dir, packageSpec, "--force")
  }
}
