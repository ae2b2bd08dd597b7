/*
 * Resolves bare package specifiers to the installed package directory so that the package.json
 * exports field can map the rest of the specifier. getModuleRoot extracts the dependency name and
 * locates its directory: first by walking node_modules directories upward from the host file, then
 * through Yarn Plug'n'Play. The lookup fails when the import place's root has no package.json.
 * Relative specifiers are rejected, a package may not import itself through its own exports, and
 * no reference is built for external packages.
 */
package com.intellij.lang.javascript.frameworks.modules

import com.intellij.javascript.nodejs.NodeModuleSearchUtil
import com.intellij.javascript.nodejs.PackageJsonData
import com.intellij.javascript.nodejs.library.yarn.YarnPnpManager
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.util.PsiUtilCore

open class JSPackageJsonExportsMappingContributor : JSPackageJsonMappingContributorBase() {
    override fun getModuleRoot(unquotedRefText: String, host: PsiElement, placeRoot: VirtualFile): VirtualFile? {
        val dependencyName = NodeModuleSearchUtil.extractDependencyName(unquotedRefText)
        // A specifier with no dependency name, or a host with no virtual file, yields no module
        // root.
        if (dependencyName.isEmpty()) {
            return null
        }
        val hostFile = PsiUtilCore.getVirtualFile(host) ?: return null
        return getModuleDirectory(host, hostFile, dependencyName, placeRoot)
    }

    override fun isRefTextAcceptable(unquotedRefText: String): Boolean {
        return !JSFileReferencesUtil.isRelative(unquotedRefText)
    }

    override fun isRootAcceptable(placeRoot: VirtualFile): Boolean {
        return true
    }

    override fun buildReferenceForExternalPackage(mappings: MutableList<String>,
                                                  matchedStar: String?,
                                                  unquotedRefText: String,
                                                  host: PsiElement,
                                                  offset: Int): PsiReference? {
        return null
    }

    override fun getSubstitutions(packageJsonData: PackageJsonData): List<JSModulePathSubstitution> = packageJsonData.exports

    private fun getModuleDirectory(host: PsiElement,
                                   hostFile: VirtualFile,
                                   dependencyName: String,
                                   placeRoot: VirtualFile,
    ): VirtualFile? {
        var moduleDir: VirtualFile? = null
        // The callback returns false on the first node_modules directory containing the dependency
        // path, which stops the walk, so the nearest match wins.
        NodeModuleSearchUtil.processUpNodeModulesDirs(host.project, hostFile) {
            val file = it.findFileByRelativePath(dependencyName)
            if (file != null) {
                moduleDir = file
                return@processUpNodeModulesDirs false
            }
            else {
                return@processUpNodeModulesDirs true
            }
        }
        // The place root's package.json is required even when node_modules already gave a match;
        // without it the result is null.
        val file = PackageJsonUtil.findChildPackageJsonFile(placeRoot)
        if (file == null) {
            return null
        }
        val packageJson = file
        // Yarn Plug'n'Play is consulted only when no node_modules directory contained the
        // dependency.
        return moduleDir ?: YarnPnpManager.getInstance(host.project).findInstalledPackageDir(packageJson, dependencyName)
    }

    override fun isPlaceAcceptableForImport(placeRoot: VirtualFile, moduleRoot: VirtualFile): Boolean {
        // a package does not resolve imports of itself through its own exports
        return placeRoot != moduleRoot
    }
}
