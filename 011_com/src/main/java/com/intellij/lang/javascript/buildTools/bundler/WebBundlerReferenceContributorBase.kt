/*
 * Provides module-path references, completion candidates and import-path suggestions based on a
 * web bundler's resolve configuration, which covers roots, module directories, aliases and
 * extensions. The entry points getAllReferences, getLookupElements and isApplicable each get the
 * config from the subclass's manager through resolveConfig(host), and they stop early when that
 * config is empty. Building the references is left to the subclass's getBundlerReferences, which
 * can call getAliasedReferences or getSimpleBundlerReferences. Both of these build a
 * JSDefaultFileReferenceContext from the merged extensions and from the directories that
 * getRootContexts returns.
 */
package com.intellij.lang.javascript.buildTools.bundler

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.javascript.JSModuleBaseReference
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.config.JSImportResolveContext
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.lang.javascript.frameworks.modules.JSDefaultFileReferenceCompletionFilter
import com.intellij.lang.javascript.frameworks.modules.JSMappingReferenceSet
import com.intellij.lang.javascript.frameworks.modules.JSModuleFileReferenceSet
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil
import com.intellij.lang.javascript.frameworks.modules.resolver.JSDefaultFileReferenceContext
import com.intellij.lang.javascript.modules.JSModuleDescriptorFactory
import com.intellij.lang.javascript.modules.JSModuleNameInfo
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor
import com.intellij.lang.javascript.modules.imports.JSSimpleImportDescriptor
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference
import com.intellij.psi.util.PsiUtilCore
import org.jetbrains.annotations.TestOnly

abstract class WebBundlerReferenceContributorBase<T : WebBundlerConfigManager> : JSModuleReferenceContributor {
  companion object {
    /**
     * When true, getAllReferences throws an AssertionError for an empty config instead of
     * returning no references. The field is volatile so that a value set by a test is seen on
     * other threads.
     */
    @TestOnly
    @Volatile
    var assertOnEmptyConfig: Boolean = false
  }

  /**
   * Every entry point resolves the config for a host through this manager.
   */
  protected abstract fun getConfigManager(project: Project): T

  /**
   * Returns an empty list when the host has no virtual file. Configured roots come first in the
   * result, followed by module directories, and any path that is not found is dropped.
   */
  fun getRootContexts(project: Project, config: WebBundlerConfig, host: PsiElement): List<VirtualFile> {
    val contextFile = PsiUtilCore.getVirtualFile(host) ?: return emptyList()
    val fileIndex = ProjectRootManager.getInstance(project).fileIndex
    val fileSystem = contextFile.fileSystem

    val roots = config.resolve.roots.mapNotNull { fileSystem.findFileByPath(it) }
    val modules = config.resolve.anyModules().map {
      // A relative module entry is searched in every ancestor directory that is in project
      // content. Absolute entries, and all entries in unit test mode, are looked up as plain
      // paths.
      if (!FileUtil.isAbsolute(it) && !ApplicationManager.getApplication().isUnitTestMode) {
        relativeModuleDirs(fileIndex, contextFile, it)
      }
      else {
        arrayListOf(fileSystem.findFileByPath(it))
      }
    }.flatten().filterNotNull()

    return roots + modules
  }

  /**
   * Walks upward from contextFile and resolves dir against each parent while that parent is in
   * project content, so the file itself is never a base. Example: for /p/src/a.js with content
   * root /p and dir "node_modules", it tries /p/src/node_modules and then /p/node_modules, and
   * adds null for each one that is missing.
   */
  private fun relativeModuleDirs(index: ProjectFileIndex, contextFile: VirtualFile, dir: String): ArrayList<VirtualFile?> {
    var context = contextFile
    val result = ArrayList<VirtualFile?>()
    while (context.parent != null && index.isInContent(context.parent)) {
      context = context.parent
      result.add(context.findFileByRelativePath(dir))
    }
    return result
  }

  fun getAliasedReferences(
    unquotedRefText: String,
    host: PsiElement,
    offset: Int,
    config: WebBundlerConfig,
    allowFolders: Boolean = false,
  ): Collection<PsiReference> {
    // Uses the alias substitution that findMaxElementByPaths ranks highest for the text. If no
    // alias matches, there are no aliased references.
    val mappingPaths = getMappingPaths(unquotedRefText, config.resolve.alias) ?: return emptyList()
    val mappings = mappingPaths.mappings
    // The reference is treated as exact when the alias cannot serve as a prefix, or when the text
    // equals the mapped name. Exact and prefixed targets go to the reference set in separate
    // collections.
    val isExactReference = !mappingPaths.canStartWith() || mappingPaths.mappedName == unquotedRefText
    val project = host.project
    val rootContexts = getRootContexts(project, config, host)
    val parentPaths = convertPaths(mappings, rootContexts)
    if (parentPaths.isEmpty()) return emptyList()

    var aliasedPaths: Collection<String> = emptyList()
    var exactPaths: Collection<String> = emptyList()
    if (isExactReference) exactPaths = parentPaths else aliasedPaths = parentPaths

    val extensions = mergeWithDefaultExtensions(config)
    val context = object : JSDefaultFileReferenceContext(unquotedRefText, host, null, extensions) {
      override fun getReferenceCompletionFilter(): Condition<in PsiFileSystemItem> = createReferenceCompletionFilter(host)

      override fun getReferencesWeight(): Int = JSModuleBaseReference.ModuleTypes.DEFAULT.weight()

      override fun isAllowFolders(): Boolean = allowFolders

      override fun getPrefixPostfix(): Collection<JSImportResolveContext.PrefixPostfix> {
        // Lets a path also match underscore-prefixed partial files with a .sass or .scss
        // extension.
        return listOf(*arrayOf<JSImportResolveContext.PrefixPostfix>(JSImportResolveContext.PrefixPostfix("_", ".sass"),
                                                                     JSImportResolveContext.PrefixPostfix("_", ".scss")))
      }
    }

    val referenceSet = JSMappingReferenceSet(unquotedRefText, host, offset, context)
    return referenceSet.getAliasedAndExactReferences(mappingPaths, aliasedPaths, exactPaths)
  }

  /**
   * IMPLICIT_EXTENSIONS always comes first. Configured extensions are appended only if they are
   * not already in that array. Example: config [".vue", e], where e is already implicit, gives
   * IMPLICIT_EXTENSIONS followed by ".vue".
   */
  protected open fun mergeWithDefaultExtensions(config: WebBundlerConfig): Array<String?> {
    val extensions = config.extensions()
    if (extensions.isEmpty()) return JSFileReferencesUtil.IMPLICIT_EXTENSIONS
    return JSFileReferencesUtil.IMPLICIT_EXTENSIONS + removeDefaultExtensions(extensions).toTypedArray()
  }

  private fun removeDefaultExtensions(extensions: List<String>): List<String> {
    val implicitExtensions = (JSFileReferencesUtil.IMPLICIT_EXTENSIONS).toSet()
    return extensions.filter { !implicitExtensions.contains(it) }
  }

  /**
   * With no root contexts, the mappings are returned unchanged. Otherwise only the first mapping
   * is used, resolved against each root, and collected into a set so that duplicates collapse.
   */
  private fun convertPaths(mappings: Collection<String?>, rootContexts: Collection<VirtualFile>): Collection<String> {
    if (rootContexts.isEmpty()) return mappings as Collection<String>
    val first = mappings.firstOrNull() ?: return emptyList()
    return getMappingPath(first, rootContexts)
  }

  private fun getMappingPath(first: String, rootContexts: Collection<VirtualFile>): Collection<String> =
    rootContexts.map { JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(it, first) }.toSet()

  private fun getMappingPaths(unquotedRefText: String, aliases: Map<String, WebBundlerResolveAlias>): JSModulePathSubstitution? {
    val substitutors = convertToSubstitutors(aliases)
    return JSPathMappingsUtil.findMaxElementByPaths(unquotedRefText, substitutors)?.first
  }

  /**
   * Aliases with an empty key are skipped. Every other alias becomes a substitution built from its
   * own key.
   */
  fun convertToSubstitutors(aliases: Map<String, WebBundlerResolveAlias>): List<JSModulePathSubstitution> =
    aliases.asSequence()
      .filter { it.key.isNotEmpty() }
      .map { it.value.toSubstitution(it.key) }
      .toList()

  /**
   * Returns no references when the config is empty, unless assertOnEmptyConfig is set.
   */
  override fun getAllReferences(unquotedEscapedText: String, host: PsiElement, offset: Int, provider: PsiReferenceProvider?): Array<out PsiReference?> {
    val config = getConfigManager(host.project).resolveConfig(host)
    if (config.isEmpty()) {
      if (assertOnEmptyConfig) throw AssertionError("Config must be not empty")
      return emptyArray()
    }

    return getBundlerReferences(config, unquotedEscapedText, host, offset, provider)
  }

  /**
   * getAllReferences calls this hook only after confirming that the config is not empty.
   */
  abstract fun getBundlerReferences(config: WebBundlerConfig, unquotedEscapedText: String, host: PsiElement, offset: Int, provider: PsiReferenceProvider?): Array<PsiReference>

  fun getSimpleBundlerReferences(unquotedRefText: String, host: PsiElement, offset: Int, config: WebBundlerConfig): Array<FileReference> {
    val isEmptyRoots = config.isEmptyRoots()
    val extensions = mergeWithDefaultExtensions(config)
    // Gives up only when there are no extensions, no roots and no aliases at all.
    if (extensions.isEmpty() && isEmptyRoots && config.resolve.alias.isEmpty()) return emptyArray()

    val context = object : JSDefaultFileReferenceContext(unquotedRefText, host, null, extensions) {
      override fun getReferenceCompletionFilter(): Condition<in PsiFileSystemItem> = createReferenceCompletionFilter(host)

      // Without configured roots, the default roots are used. Otherwise roots are computed from
      // the original file, so a completion copy resolves against the real file's location.
      override fun getDefaultRoots(project: Project, moduleName: String, contextFile: VirtualFile): Collection<VirtualFile?> {
        if (isEmptyRoots) return super.getDefaultRoots(project, moduleName, contextFile)
        val originalFile = myContext.containingFile?.originalFile ?: return emptyList()
        return getRootContexts(host.project, config, originalFile)
      }
    }

    val referenceSet = JSModuleFileReferenceSet(unquotedRefText, context, host, offset)
    return referenceSet.allReferences
  }

  /**
   * Open so that subclasses can change which file system items completion shows.
   */
  protected open fun createReferenceCompletionFilter(element: PsiElement): Condition<PsiFileSystemItem> = JSDefaultFileReferenceCompletionFilter(element)

  override fun getLookupElements(unquotedEscapedText: String, host: PsiElement): Collection<LookupElement> {
    val config = getConfigManager(host.project).resolveConfig(host)
    // With an empty config, the default lookup elements are used. Otherwise only the alias keys
    // are offered, and empty keys are skipped.
    if (config.isEmpty()) return super<JSModuleReferenceContributor>.getLookupElements(unquotedEscapedText, host)

    return getAliasCandidates(config)
  }

  private fun getAliasCandidates(config: WebBundlerConfig): List<LookupElementBuilder> =
    config.resolve.alias.asSequence()
      .filter { it.key.isNotEmpty() }
      .map { LookupElementBuilder.create(it.key) }
      .toList()

  private fun psiDirectory(psiManager: PsiManager, file: VirtualFile?): PsiDirectory? {
    return if (file != null) psiManager.findDirectory(file) else null
  }

  override fun isApplicable(host: PsiElement): Boolean {
    // Not applicable during dumb mode, in TypeScript contexts, or when no config resolves for the
    // host.
    if (DumbService.isDumb(host.project) || DialectDetector.isTypeScript(host)) return false
    return !getConfigManager(host.project).resolveConfig(host).isEmpty()
  }

  /**
   * Adds at most one alternative import, and only when the code style asks for absolute paths, the
   * descriptor is a JSModuleNameInfo, and root contexts exist. The new descriptor uses the
   * shortest path to the module from those roots and wraps the original descriptor.
   */
  fun getPathUsingRootContext(config: WebBundlerConfig, context: PsiElement, extensionSettings: JSModuleNameInfo.ExtensionSettings, descriptor: JSImportDescriptor, effectiveExtensions: Array<out String>): List<JSImportDescriptor> {
    val useAbsolutePath = JSCodeStyleSettings.isUseAbsolutePath(context)
    if (!useAbsolutePath) return emptyList()
    val moduleInfo = descriptor.moduleDescriptor as? JSModuleNameInfo ?: return emptyList()
    val rootContexts = getRootContexts(context.project, config, context)
    if (rootContexts.isEmpty()) return emptyList()

    val shortestPart = JSFileReferencesUtil.getShortestPathInContexts(moduleInfo.moduleFileOrDirectory, rootContexts, false) ?: return emptyList ()

    return listOf(
      JSSimpleImportDescriptor(JSModuleDescriptorFactory.createModuleDescriptor(
        shortestPart,
        moduleInfo.moduleFileOrDirectory,
        moduleInfo.resolvedFile,
        context,
        effectiveExtensions,
        extensionSettings
      ), descriptor)
    )
  }

  /**
   * The result depends only on the config cache tracker and on the config manager. The reference
   * text is not used.
   */
  override fun getDependencies(unquoted: String, host: PsiElement): Collection<Any> {
    val project = host.project
    return listOf(
      WebBundlerConfigCache.getInstance(project).modificationTracker,
      getConfigManager(project),
    )
  }
}
