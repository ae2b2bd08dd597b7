/*
 * Turns module path strings in JavaScript files into file references using the project's webpack
 * config, and goes the other way to build an import name for a target file. getAllReferences first
 * tries the resolve aliases (getMappingPaths, convertPaths, JSMappingReferenceSet). If no alias
 * reference comes out, it falls back to a soft JSModuleFileReferenceSet whose search contexts are
 * the directories from getRootContexts. getModuleInfo tries aliases whose target is the file or
 * one of its ancestors, and otherwise the shortest path under those same directories. The config
 * is fetched again from WebPackConfigManager on each call; the only shared state is the companion
 * flag.
 */
package com.intellij.lang.javascript.buildTools.webpack

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.javascript.JSFileReference
import com.intellij.javascript.JSModuleBaseReference
import com.intellij.lang.ecmascript6.psi.impl.JSImportPathConfiguration
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.lang.javascript.frameworks.amd.JSModuleReference
import com.intellij.lang.javascript.frameworks.modules.JSModuleFileReferenceSet
import com.intellij.lang.javascript.frameworks.modules.JSMappingReferenceSet
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil
import com.intellij.lang.javascript.modules.JSModuleNameInfo
import com.intellij.lang.javascript.modules.JSModuleNameInfoImpl
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference
import com.intellij.psi.util.PsiUtilCore

import java.util.Comparator

/**
 * Stateless apart from the companion flag, so one instance can serve every caller.
 */
class WebPackReferenceContributor  : JSModuleReferenceContributor {

  companion object {
    val instance = WebPackReferenceContributor()

    @Volatile
    var assertOnEmptyConfig = false
  }

  /**
   * CommonJS require paths get exactly the same webpack handling as other module paths.
   */
  override fun getCommonJSModuleReferences(unquotedEscapedText: String, host: PsiElement, offset: Int, provider: PsiReferenceProvider?): Array<out PsiReference> =
    this.getAllReferences(unquotedEscapedText, host, offset, provider)

  /**
   * Yields resolve.roots found in the host's file system, then module directories; an absolute
   * module path is looked up directly, a relative one in each enclosing content directory. Paths
   * that don't exist are dropped, and a host without a virtual file gives an empty list.
   */
  private fun getRootContexts(project: Project, config: WebPackConfig, host: PsiElement): List<VirtualFile> {
    val contextFile = PsiUtilCore.getVirtualFile(host) ?: return emptyList()
    val fileIndex = ProjectRootManager.getInstance(project).fileIndex
    val fileSystem = contextFile.fileSystem
    val roots = config.resolve.roots.mapNotNull { fileSystem.findFileByPath(it) }
    val modules = config.resolve.anyModules().flatMap { path ->
      if (FileUtil.isAbsolute(path)) listOf(fileSystem.findFileByPath(path))
      else relativeModuleDirs(fileIndex, contextFile, path)
    }.filterNotNull()
    return roots + modules
  }

  /**
   * The loop moves context to its parent before testing it, so the file's own directory is checked
   * first, and it stops at the first ancestor outside project content or at the root. For
   * /p/src/a.js, content root /p and dir "node_modules", it yields the lookups of
   * /p/src/node_modules and /p/node_modules, null where absent.
   */
  private fun relativeModuleDirs(index: ProjectFileIndex, contextFile: VirtualFile, dir: String): List<VirtualFile?> {
    var context = contextFile
    val result = ArrayList<VirtualFile?>()
    while (context.parent?.also { context = it }?.let { index.isInContent(it) } ?: false) {
      result.add(context.findFileByRelativePath(dir))
    }
    return result
  }

  private fun getAliasedReferences(unquotedRefText: String, host: PsiElement, offset: Int, provider: PsiReferenceProvider?, config: WebPackConfig): Collection<PsiReference> {
    val pathSubstitution = getMappingPaths(unquotedRefText, config.resolve.alias) ?: return emptyList()

    val mappings = pathSubstitution.mappings
    // A '$' alias is never a prefix match; otherwise text equal to the alias, such as "utils" for
    // alias "utils", is exact, while "utils/x" is resolved beneath the aliased paths.
    val isExactReference = !pathSubstitution.canStartWith() || pathSubstitution.mappedName == unquotedRefText

    val project = host.project
    val parentPaths = convertPaths(mappings, getRootContexts(project, config, host))
    // No target path means no alias references, so getAllReferences goes on to the plain
    // resolution.
    if (parentPaths.isEmpty()) return emptyList()

    var aliasedPaths: Collection<String> = emptyList()
    var exactPaths: Collection<String> = emptyList()
    if (isExactReference) {
      exactPaths = parentPaths
    } else {
      aliasedPaths = parentPaths
    }

    val extensions = mergeWithDefaultExtensions(config)
    val set = object : JSMappingReferenceSet(unquotedRefText, host, offset, provider) {
      override fun getExtensions() = extensions
    }

    return set.getAliasedAndExactReferences(pathSubstitution, aliasedPaths, exactPaths)
  }

  /**
   * Config extensions come first so they are tried before the implicit ones; duplicates are kept.
   */
  private fun mergeWithDefaultExtensions(config: WebPackConfig): Array<String> {
    val extensions = config.extensions()
    return if (extensions.isEmpty()) JSFileReference.IMPLICIT_EXTENSIONS
    else extensions.toTypedArray() + JSFileReference.IMPLICIT_EXTENSIONS
  }

  /**
   * Without root contexts the alias target is used as written; otherwise only the first mapping is
   * resolved, once against each root.
   */
  private fun convertPaths(mappings: Collection<String>, rootContexts: Collection<VirtualFile>): Collection<String> {
    if (rootContexts.isEmpty()) return mappings
    return mappings.firstOrNull()?.let {
      getMappingPath(it, rootContexts)
    } ?: emptyList()
  }

  /**
   * Collecting into a set merges roots that give the same path while keeping the first-seen order.
   */
  private fun getMappingPath(first: String, rootContexts: Collection<VirtualFile>): Collection<String> =
    rootContexts
      .map { JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(it, first) }
      .toSet()

  private fun getMappingPaths(unquotedRefText: String, aliases: Map<String, String>): JSModulePathSubstitution? {
    val substitutors = aliases.map {
      // a trailing '$' marks an alias that matches only exactly
      val exact = it.key.endsWith("$")
      object : JSModulePathSubstitution {
        override fun getPattern(): String = if (exact) StringUtil.trimEnd(it.key, '$') else it.key

        override fun canStartWith(): Boolean = !exact

        override fun getMappings(): List<String> = listOf(it.value)
      }
    }
    // Only the substitution from the returned pair is needed; null means no alias applies.
    return JSPathMappingsUtil.findMaxElementByPaths(unquotedRefText, substitutors)?.first
  }

  /**
   * Aliases win when they produce any reference; otherwise a plain webpack reference set is built.
   */
  override fun getAllReferences(unquotedEscapedText: String, host: PsiElement, offset: Int, provider: PsiReferenceProvider?): Array<out PsiReference> {
    val config = WebPackConfigManager.getInstance(host.project).config()
    if (config.isEmpty) {
      if (assertOnEmptyConfig) {
        throw AssertionError("Config must be not empty")
      }
      return emptyArray<PsiReference>()
    }

    if (config.resolve.alias.isNotEmpty()) {
      val aliasedReferences = getAliasedReferences(unquotedEscapedText, host, offset, provider, config)
      if (aliasedReferences.isNotEmpty()) {
        return aliasedReferences.toTypedArray()
      }
    }

    val extensions = config.extensions()
    if (JSModuleFileReferenceSet.isRelative(unquotedEscapedText)) {
      // Relative text with neither roots nor configured extensions gives no webpack references at
      // all.
      if (config.isEmptyRoots && extensions.isEmpty()) return emptyArray<PsiReference>()
    }
    return getSimpleWebpackReferences(unquotedEscapedText, host, offset, provider, config, extensions)
  }

  private fun getSimpleWebpackReferences(unquotedRefText: String, host: PsiElement, offset: Int, provider: PsiReferenceProvider?,
                                         config: WebPackConfig,
                                         definedExtensions: List<String>): Array<FileReference> {
    val isEmptyRoots = config.isEmptyRoots
    // With no roots, only the configured extensions are tried; with roots, the implicit extensions
    // are added after them.
    val extensions = if (isEmptyRoots) definedExtensions.toTypedArray() else mergeWithDefaultExtensions(config)

    return object : JSModuleFileReferenceSet(unquotedRefText, host, offset, provider, null) {
      override fun getContextByFileSystemItem(item: PsiFileSystemItem): Collection<PsiFileSystemItem> {
        // With no roots, the base class's default contexts are used; otherwise the search starts
        // from each root directory, and roots with no PSI directory are skipped.
        if (isEmptyRoots) return super.getContextByFileSystemItem(item)
        val psiManager = PsiManager.getInstance(item.project)
        return getRootContexts(host.project, config, item).mapNotNull { psiDirectory(psiManager, it) }
      }

      // Soft, so a path that fails to resolve is not reported as an error.
      override fun isSoft(): Boolean = true

      // Sends each path segment through the outer factory so it becomes a JSModuleReference that
      // carries the chosen extensions.
      override fun createFileReference(textRange: TextRange, i: Int, text: String): FileReference =
        this@WebPackReferenceContributor.createFileReference(text, i, textRange, this, extensions, isSoft(), config)
    }.allReferences
  }

  private fun createFileReference(text: String, i: Int, textRange: TextRange, set: JSModuleFileReferenceSet, extensions: Array<String>,
                                  soft: Boolean, config: WebPackConfig
  ): JSModuleReference = object : JSModuleReference(text, i, textRange, set, extensions, null, soft) {}

  /**
   * Completion items for alias keys, with '$' removed, showing the alias target as grey type text.
   */
  internal fun getAliasCandidates(config: WebPackConfig): List<LookupElementBuilder> {
    return config.resolve.alias.map { (k, v) ->
      val s = StringUtil.trimEnd(k, '$')
      LookupElementBuilder
        .create(s)
        .withIcon(AllIcons.Ide.Link)
        .withPresentableText(s)
        .withTypeText(v, true)
    }
  }

  private fun psiDirectory(psiManager: PsiManager, file: VirtualFile?): PsiDirectory? =
    file?.let { psiManager.findDirectory(it) }

  /**
   * Never used for TypeScript, nor when no webpack config was found.
   */
  override fun isApplicable(host: PsiElement): Boolean {
    if (DialectDetector.isTypeScript(host)) return false
    return !WebPackConfigManager.getInstance(host.project).config().isEmpty
  }

  /**
   * Returns the alias-based name of the first alias whose target is the file or an ancestor of it,
   * else a root-relative name, else null.
   */
  override fun getModuleInfo(configuration: JSImportPathConfiguration, moduleFileOrDirectory: VirtualFile,
                             resolvedModuleFile: VirtualFile
  ): JSModuleNameInfo? {
    val config = WebPackConfigManager.getInstance(configuration.project).config()
    if (config.isEmpty) return null
    val aliases = config.resolve.alias
    // The import place must be set; the !! throws if it is null.
    val place = configuration.place!!
    val forceExtension = configuration.forceExtension()
    val fileSystem = moduleFileOrDirectory.fileSystem
    // Only files in the local file system are handled, since alias targets are looked up as local
    // paths.
    if (fileSystem !is LocalFileSystem) return null
    val extensions = config.extensions()
    val effectiveExtensions: Array<String> =
      if (extensions.isEmpty()) JSModuleReference.IMPLICIT_EXTENSIONS
      else extensions.toTypedArray()

    if (aliases.isNotEmpty()) {
      val rootContexts = getRootContexts(configuration.project, config, place)
      // Aliases with longer targets are tried first, so more specific ones win: with "@" to /p/src
      // and "cmp" to /p/src/components, /p/src/components/Button.js gets "cmp/Button.js".
      for (key in aliases.sortAliasByPaths()) {
        val pathValue = aliases.getValue(key)
        val trimmedKey = StringUtil.trimEnd(key, '$')
        val mappingPaths =
          if (rootContexts.isEmpty()) listOf(pathValue)
          else getMappingPath(pathValue, rootContexts)

        for (mappingPath in mappingPaths) {
          val parentFile = findFileByPathWithExtensions(fileSystem, mappingPath, effectiveExtensions) ?: continue
          // An alias that points at the module itself, or at its resolved file, is used bare, as
          // "cmp".
          if (moduleFileOrDirectory == parentFile || resolvedModuleFile == parentFile) {
            return JSModuleNameInfoImpl(trimmedKey, moduleFileOrDirectory, resolvedModuleFile, place, effectiveExtensions, forceExtension)
          }
          // '$' aliases match only exactly, so they are never used as a prefix for files below
          // their target.
          if (!key.endsWith('$') && parentFile.isDirectory && VfsUtil.isAncestor(parentFile, moduleFileOrDirectory, true)) {
            val relativePath = VfsUtil.getRelativePath(moduleFileOrDirectory, parentFile)
            val result = "$trimmedKey/${relativePath}"
            return JSModuleNameInfoImpl(result, moduleFileOrDirectory, resolvedModuleFile, place, effectiveExtensions, forceExtension)
          }
        }
      }
    }
    return getPathUsingRootContext(config, place, forceExtension, moduleFileOrDirectory, resolvedModuleFile, effectiveExtensions)
  }

  /**
   * Sorts keys by the length of their target path, longest first; notNullize makes a missing value
   * count as length zero.
   */
  private fun Map<String, String>.sortAliasByPaths(): List<String> {
    return keys.toMutableList()
      .apply { sortWith(Comparator.comparing<String, Int> { StringUtil.notNullize(this@sortAliasByPaths[it]).length }.reversed()) }
  }

  private fun getPathUsingRootContext(config: WebPackConfig, context: PsiElement, forceExtension: Boolean,
                                      moduleFileOrDirectory: VirtualFile,
                                      resolvedModuleFile: VirtualFile,
                                      effectiveExtensions: Array<String>
  ): JSModuleNameInfo? {
    // Only used when the code style prefers absolute paths; otherwise relative imports are left to
    // other contributors.
    val useAbsolutePath = JSCodeStyleSettings.isUseAbsolutePath(context)
    if (!useAbsolutePath) return null
    val rootContexts = getRootContexts(context.project, config, context)
    if (rootContexts.isEmpty()) return null
    val result = JSFileReferencesUtil.getShortestPathInContexts(moduleFileOrDirectory, rootContexts, false) ?: return null
    return JSModuleNameInfoImpl(result, moduleFileOrDirectory, resolvedModuleFile, context, effectiveExtensions, forceExtension)
  }

  /**
   * The exact path wins even when it is a directory; otherwise each extension is appended in order
   * and only a regular file counts, so "/p/src/api" with [".js"] finds /p/src/api.js.
   */
  private fun findFileByPathWithExtensions(fileSystem: VirtualFileSystem, mappingPath: String, extensions: Array<String>): VirtualFile? {
    val parentFile = fileSystem.findFileByPath(mappingPath)
    if (parentFile != null) return parentFile
    for (extension in extensions) {
      val pathWithExtension = fileSystem.findFileByPath(mappingPath + extension)
      if (pathWithExtension != null && !pathWithExtension.isDirectory) {
        return pathWithExtension
      }
    }
    return null
  }

  /**
   * Takes the same weight as path-mapping module references when results from several contributors
   * are ranked.
   */
  override fun getDefaultWeight(): Int {
    return JSModuleBaseReference.ModuleTypes.PATH_MAPPING.weight()
  }
}
