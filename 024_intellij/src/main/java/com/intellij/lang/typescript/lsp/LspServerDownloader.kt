/*
 * Decides which language server executable to use, and which version it has. The selected ref's
 * text "Default" means the package located by getLspServerExecutablePath. Any other text is taken
 * as the executable path itself. When no executable is found, getExecutableOrRefresh schedules a
 * download and returns null for the time being.
 */
package com.intellij.lang.typescript.lsp

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.util.NodePackageRef
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.text.SemVer
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
abstract class LspServerDownloader(private val packageDescriptor: LspServerPackageDescriptor) {

  /**
   * The base class always selects "Default"; overrides can point at another executable.
   */
  open fun getSelectedPackageRef(project: Project): NodePackageRef {
    return createPackageRef("Default",  packageDescriptor.serverPackage)
  }

  fun getExecutable(project: Project): String? {
    val selectedPackageRef = getSelectedPackageRef(project)
    val ref = extractRefText(selectedPackageRef)
    return if (ref == "Default") {
      getLspServerExecutablePath(packageDescriptor.serverPackage, packageDescriptor.packageRelativePath)
    }
    else ref
  }

  fun getExecutableOrRefresh(project: Project): String? {
    val nodePath = getExecutable(project)
    return if (nodePath != null) {
      nodePath
    }
    else {
      scheduleLspServerDownloading(project, packageDescriptor.serverPackage)
      null
    }
  }

  /**
   * For a custom ref, the version comes from the nearest package.json above the executable. If the
   * path, file, package.json or version is missing, the result is defaultSemVer.
   */
  fun calculateVersion(project: Project): SemVer {
    val selectedPackageRef = getSelectedPackageRef(project)
    val ref = extractRefText(selectedPackageRef)
    if (ref == "Default") {
      return packageDescriptor.defaultSemVer
    }
    else {
      val path = getExecutable(project)
      if (path != null) {
        LocalFileSystem.getInstance().findFileByPath(path)?.let { file ->
          PackageJsonUtil.findUpPackageJson(file)?.let { packageJson ->
            PackageJsonData.getOrCreate(packageJson).version?.let { return it }
          }
        }
      }
    }
    return packageDescriptor.defaultSemVer
  }
}
