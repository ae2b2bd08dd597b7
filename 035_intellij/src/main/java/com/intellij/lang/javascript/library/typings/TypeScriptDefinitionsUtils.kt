/*
 * Helpers for offering "@types" installs: a check whether an installed package lacks typings,
 * parsing and matching of package.json versions, and conversion between a package name and its
 * "@types/" name.
 */
@file:JvmName("TypeScriptDefinitionsUtils")

package com.intellij.lang.javascript.library.typings

import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.packageJson.NodeInstalledPackageFinder
import com.intellij.lang.javascript.library.JSLibraryManager
import com.intellij.lang.javascript.modules.NodeModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.text.SemVer
import com.intellij.webcore.libraries.ScriptingLibraryModel

fun isTypeDefinitionsInstallAvailable(packageName: String, packageJson: VirtualFile, project: Project): Boolean  {
  if (isTypingsPackage(packageName)) return false
  if (hasTypingsSpecified(packageName, packageJson)) return false

  // The result is used only as a presence check.
  NodeModuleUtil.findNodeModulesByPackageJson(packageJson) ?: return false
  val finder = NodeInstalledPackageFinder(project, packageJson)
  val version = finder.findInstalledPackage(packageName)
  val modulePackageJson = version?.packageJson ?: return false
  val moduleData = PackageJsonData.getOrCreate(modulePackageJson)
  return !moduleData.hasTypings()
}

fun hasTypingsSpecified(packageName: String, packageJson: VirtualFile): Boolean {
  return PackageJsonData.getOrCreate(packageJson).isDependencyOfAnyType(getTypingsPackageName(packageName))
}

fun parseVersionFromPackageJson(version: String?): SemVer? {
  if (version == null || version.isEmpty()) return null
  // Only one leading non-digit character is removed, so "^1.2.3" and "~1.2.3" both become "1.2.3".
  val versionStr = if (StringUtil.isDecimalDigit(version[0])) version else version.substring(1)
  return SemVer.parseFromText(versionStr)
}

fun getMatchedVersion(version: String, availableVersions: Collection<SemVer>): SemVer? {
  val semVer = parseVersionFromPackageJson(version)
  // If the version cannot be parsed, the first available version is returned.
  return if (semVer != null) getMatchedVersion(semVer, availableVersions) else availableVersions.firstOrNull()
}

// Prefers an exact match, then the first version with the same major and minor, then the first with the same major.
fun getMatchedVersion(toMatch: SemVer?, availableVersions: Collection<SemVer>): SemVer? {
  if (toMatch == null) return availableVersions.firstOrNull()
  var minorMatch: SemVer? = null
  var majorMatch: SemVer? = null
  val toMatchMinor = toMatch.minor
  val toMatchMajor = toMatch.major
  // Example: toMatch 2.3.1 with [1.0.0, 2.1.0, 2.3.0] sets majorMatch to 2.1.0 and minorMatch to
  // 2.3.0, so 2.3.0 is returned. With no version of the same major, the result is null.
  for (version in availableVersions) {
    if (version == toMatch) {
      return version
    }
    if (toMatchMajor == version.major) {
      if (majorMatch == null) majorMatch = version
      if (minorMatch == null && toMatchMinor == version.minor) {
        minorMatch = version
      }
    }
  }
  return minorMatch ?: majorMatch
}

fun isAnyGlobalLibAssociatedWithProject(project: Project, packageName: String): Boolean {
  val libraryManager = JSLibraryManager.getInstance(project)
  val table = libraryManager.getLibraryTable(ScriptingLibraryModel.LibraryLevel.GLOBAL)
  val mappings = libraryManager.libraryMappings
  val library = table.getLibraryByName(packageName)
  // Both conditions are needed: a global library with that name must exist, and the name must be
  // mapped to the project.
  return library != null && mappings.isAssociatedWithProject(packageName)
}

fun isTypingsPackage(name: String): Boolean {
  return name.startsWith("@types/")
}

fun getTypingsPackageName(name: String): String {
  // "lodash" becomes "@types/lodash", and a name that already has the prefix is returned
  // unchanged.
  return if (isTypingsPackage(name)) name else "@types/$name"
}

fun getSourcePackageName(typingsName: String): String {
  // Names without the prefix are returned unchanged.
  return typingsName.removePrefix("@types/")
}
