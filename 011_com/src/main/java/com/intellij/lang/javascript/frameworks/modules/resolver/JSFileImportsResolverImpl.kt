/*
 * Resolves a module specifier written in a JS or TypeScript import to a file, using the settings
 * held in a JSImportResolveContext. Non-relative names are tried first against path mappings.
 * Otherwise each default root is tried in turn, and relative names may also be tried across the
 * root dirs. Every root is walked element by element: directory steps come first, and the last
 * element is tried as written, then with extensions, then with prefixes and postfixes. Each chain
 * is returned as a JSPathResolution, and its final target is swapped for a preferred canonical
 * file, which may be a TypeScript source in place of a declaration file.
 */
package com.intellij.lang.javascript.frameworks.modules.resolver

import com.intellij.lang.ecmascript6.psi.impl.TypeScriptImportPathBuilder
import com.intellij.lang.ecmascript6.psi.impl.TypeScriptSymlinkLinkedProject
import com.intellij.lang.javascript.config.JSDirectFileReferenceResolver
import com.intellij.lang.javascript.config.JSImportResolveContext
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.frameworks.modules.JSFileModuleReference
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil
import com.intellij.lang.javascript.frameworks.modules.JSPathResolution
import com.intellij.lang.javascript.modules.NodeModuleUtil
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsResolverImpl
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

/**
 * Resolver for one context: the extension list is built once at construction, and all lookups read
 * their flags and roots from resolveContext.
 */
open class JSFileImportsResolverImpl(
  protected val project: Project,
  protected val resolveContext: JSImportResolveContext,
  protected val defaultExtensions: Array<String>
) : JSDirectFileReferenceResolver {

  /**
   * Empty moduleSuffixes leaves defaultExtensions unchanged. Otherwise each extension is preceded
   * by its suffixed forms and then appears bare, and empty suffixes are skipped. For example,
   * suffixes [".ios", ""] with extensions [".ts", ".js"] give [".ios.ts", ".ts", ".ios.js",
   * ".js"]. tryAddingExtensions takes the first hit, so this order is the lookup priority.
   */
  protected val extensionsWithSuffixes: Array<String> =
    resolveContext.moduleSuffixes.takeIf { it.isEmpty() }
      ?.let { defaultExtensions }
    ?: run {
      val altExtensions = ArrayList<String>()
      defaultExtensions.forEach { ext ->
        resolveContext.moduleSuffixes.forEach {
          if (it.isNotEmpty()) altExtensions.add(it + ext)
        }
        altExtensions.add(ext)
      }
      altExtensions
    }.toTypedArray()

  /**
   * Returns only the final target. Unlike resolveDirectFile, it consults path mappings before the
   * root walk.
   */
  fun resolveFileModule(moduleName: String, contextFile: VirtualFile): VirtualFile? =
    resolveFileModuleImpl(moduleName, contextFile)

  private fun resolveFileModuleImpl(moduleName: String, contextFile: VirtualFile): VirtualFile? {
    ProgressManager.checkCanceled()
    // Path mappings are tried only for names that isExternalModuleNameRelative rejects. A mapped
    // hit skips the root walk entirely.
    if (!isExternalModuleNameRelative(moduleName)) {
      tryLoadModuleWithPathMapping(moduleName)?.let { return toPreferredFileModule(it) }
    }
    return resolveModuleWithElements(moduleName, parseTextElements(moduleName), contextFile).resolvedTarget()
  }

  /**
   * Gives the whole resolved chain, possibly partial, and never consults path mappings. Being
   * final, subclasses customise it through collectRoots, allowDirectResolve and
   * loadModuleForLastPart.
   */
  final override fun resolveDirectFile(moduleName: String, contextFile: VirtualFile): JSPathResolution {
    ProgressManager.checkCanceled()
    return resolveModuleWithElements(moduleName, parseTextElements(moduleName), contextFile)
  }

  private fun resolveModuleWithElements(moduleName: String, elements: Array<JSParsedPathElement>, contextFile: VirtualFile): JSPathResolution {
    //collect all context virtual files for the module
    val roots = collectRoots(moduleName, contextFile)
    // A context file without a parent has no directory to resolve against, so the result is empty
    // even though roots were already collected.
    val containingDirectory = contextFile.parent ?: return JSPathResolution.EMPTY
    return processResolveContext(roots, moduleName, containingDirectory, elements)
  }

  protected open fun collectRoots(moduleName: String, contextFile: VirtualFile): Collection<VirtualFile> {
    return resolveContext.rootsProvider.getDefaultRoots(project, moduleName, contextFile)
  }

  private fun processResolveContext(roots: Collection<VirtualFile>,
                                    moduleName: String,
                                    containingDirectory: VirtualFile,
                                    rawTextElements: Array<JSParsedPathElement>): JSPathResolution {
    // Holds the longest partial chain so far. Because the comparison is strict, the earliest root
    // wins among partial chains of equal size.
    var partialResolved = JSPathResolution.EMPTY
    roots.forEach { root ->
      ProgressManager.checkCanceled()
      val result: JSPathResolution = loader(moduleName, rawTextElements, root)
      if (!result.isFullChainResolved) {
        partialResolved = if (result.size() > partialResolved.size()) result else partialResolved
      }
      else {
        // The first root that resolves the full chain ends the search, so the order of roots is
        // the order of preference.
        return result
      }
    }
    // The root-dir fallback applies only to relative names and replaces the partial result only
    // when it resolves the full chain.
    return if (isExternalModuleNameRelative(moduleName)) {
      tryLoadModuleUsingRootDirs(moduleName, rawTextElements, containingDirectory)
        .takeIf { it.isFullChainResolved }
      ?: partialResolved
    }
    else {
      partialResolved
    }
  }

  /**
   * Non-node resolution never asks for a directory. The node-like path passes resolveDirectory =
   * true, which lets a directory resolve through the node module search processor.
   */
  protected fun loader(relativePath: String, elements: Array<JSParsedPathElement>, directory: VirtualFile): JSPathResolution =
    if (!resolveContext.isNodeLikeResolution) {
      loadModuleFromFileOrDirectory(relativePath, elements, directory, false)
    }
    else {
      nodeLoadModuleByRelativeName(relativePath, elements, directory)
    }


  /**
   * Overridable single-target form, used by path mapping resolution with the root set to baseUrl
   * or the context directory.
   */
  protected open fun loader(relativePath: String, directory: VirtualFile): VirtualFile? =
    loader(relativePath, parseTextElements(relativePath), directory)
      .resolvedTarget()

  /**
   * Walks the path elements from the containing directory, collecting the resolved chain;
   * the last element is resolved as a file (with extensions, prefixes and postfixes) unless a directory is requested.
   */
  private fun loadModuleFromFileOrDirectory(relativePath: String,
                                            elements: Array<JSParsedPathElement>,
                                            containingDirectory: VirtualFile,
                                            resolveDirectory: Boolean): JSPathResolution {
    // A trailing slash names a directory, so it cannot resolve when only files are wanted.
    if (relativePath.endsWith("/") && !resolveDirectory) {
      return JSPathResolution.EMPTY
    }
    var parent: VirtualFile = containingDirectory
    val result: MutableList<VirtualFile> = mutableListOf()
    elements.forEachIndexed { index, element ->
      val last = index == elements.size - 1
      val name = element.text
      // Intermediate elements, and a final element when a directory is wanted, are walked as
      // directory steps. Each step is appended to the chain.
      if (!last || (relativePath.endsWith("/") && resolveDirectory)) {
        val dir = resolvePathElement(parent, name) ?: return JSPathResolution(result, false)
        // On the last element a directory is replaced by the file that loadNodeModuleFromDirectory
        // picks for it.
        val nextParent = if (last && dir.isDirectory) loadNodeModuleFromDirectory(dir) else dir
        if (nextParent == null) {
          // If no file is picked, an existing directory still counts as fully resolved. A missing
          // step returns the chain so far as partial.
          return if (dir.isDirectory) createResolved(result, dir) else JSPathResolution(result, false)
        }
        parent = nextParent
        result.add(nextParent)
      }
      else {
        val lastPartResolution = loadModuleForLastPart(name, parent, result, resolveDirectory)
        if (lastPartResolution != null)
          return lastPartResolution
      }
    }
    // Reached when the last part finds nothing. The chain then lacks that element, so it is
    // reported as partial.
    return JSPathResolution(result, result.size == elements.size)
  }

  /**
   * Tries the name as written first and falls back to modified names. Subclasses may reorder or
   * extend these attempts.
   */
  protected open fun loadModuleForLastPart(name: String,
                                           parent: VirtualFile,
                                           result: MutableList<VirtualFile>,
                                           resolveDirectory: Boolean): JSPathResolution? {
    return loadModuleForLastPartDirectly(name, parent, resolveDirectory, result)
           ?: loadModuleForLastPartWithModification(name, parent, result)
  }

  protected fun loadModuleForLastPartDirectly(name: String,
                                              parent: VirtualFile,
                                              resolveDirectory: Boolean,
                                              result: MutableList<VirtualFile>): JSPathResolution? {
    if (allowDirectResolve(name)) {
      resolvePathElement(parent, name)?.let { exactFile ->
        if (resolveDirectory && exactFile.isDirectory) {
          // When a directory is wanted, its picked file is preferred over the directory itself.
          loadNodeModuleFromDirectory(exactFile)?.let { return createResolved(result, it) }
        }
        // Returning null here, not an empty result, lets loadModuleForLastPart go on to the
        // extension and prefix attempts.
        if (exactFile.isDirectory && !resolveContext.isAllowFolders) {
          return null
        }
        return createResolved(result, exactFile)
      }
    }
    return null
  }

  protected fun loadModuleForLastPartWithModification(name: String,
                                                      parent: VirtualFile,
                                                      result: MutableList<VirtualFile>): JSPathResolution? {
    tryAddingExtensions(parent, name)?.let {
      return createResolved(result, it)
    }
    // A JS-style name such as util.js is retried as util plus each extension, so util.ts can
    // match. Directories are rejected on this retry.
    if (TypeScriptUtil.isJavaScriptFile(name)) {
      val nameWithoutJSSuffix = FileUtil.getNameWithoutExtension(name)
      tryAddingExtensions(parent, nameWithoutJSSuffix)?.takeIf { !it.isDirectory }?.let {
        return createResolved(result, it)
      }
    }
    resolveContext.prefixPostfix.forEach { prefixPostfix ->
      val prefix = prefixPostfix.prefix
      val postfix = prefixPostfix.postfix
      // A pair is skipped if the name already has its prefix, and the postfix is added only if
      // missing. With prefix "_" and postfix ".x", "a" and "a.x" both look up "_a.x".
      if (!name.startsWith(prefix)) {
        val correctPostfix = if (name.endsWith(postfix)) "" else postfix
        parent.findChild(prefix + name + correctPostfix)?.let { return createResolved(result, it) }
      }
    }

    return null
  }

  /**
   * Resolves the part of the path below the matching root dir from the other root dirs
   * and appends it to the chain leading to that root dir.
   */
  private fun tryLoadModuleUsingRootDirs(moduleName: String,
                                         elements: Array<JSParsedPathElement>,
                                         directory: VirtualFile): JSPathResolution {
    if (resolveContext.rootDirs.isEmpty()) {
      return JSPathResolution.EMPTY
    }

    // The longest matching root dir is taken, so nested root dirs resolve against the innermost
    // one.
    val possibleRootDir = findRootDirWithLongestPrefix(JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(directory, moduleName))
    if (possibleRootDir == null)
      return JSPathResolution.EMPTY
    // The +1 drops the separator. This is in range because findRootDirWithLongestPrefix matched
    // root.path + "/".
    val strippedPath = JSPathMappingsUtil.getStringPathRelativeBaseUrlOrSelfIfAbsolute(directory, moduleName)
      .substring(possibleRootDir.path.length + 1)
    val rawTextElements = parseTextElements(strippedPath)
    var dirForLoadPathFromRootDir = directory
    val result: MutableList<VirtualFile> = mutableListOf()
    // Counts the leading elements of moduleName that lie outside the stripped path. For instance,
    // 3 elements with 2 in the stripped path walk 1 element from directory to rebuild the chain up
    // to the root dir.
    val maxLoop = elements.size - rawTextElements.size
    (0..<maxLoop).forEach { i ->
      val name = elements[i].text
      val nextDir = resolvePathElement(dirForLoadPathFromRootDir, name) ?: return JSPathResolution.EMPTY
      dirForLoadPathFromRootDir = nextDir
      result.add(nextDir)
    }
    // The matched root dir is skipped, since its own lookup is the one that failed. The first
    // other root dir that fully resolves the stripped path completes the chain.
    resolveContext.rootDirs.forEach { rootDir ->
      if (rootDir == possibleRootDir) return@forEach
      val relPathLoadRootDiff = loader(strippedPath, rawTextElements, rootDir)
      if (relPathLoadRootDiff.isFullChainResolved) {
        result.addAll(relPathLoadRootDiff.chain)
        return JSPathResolution(result, true)
      }
    }
    return JSPathResolution.EMPTY
  }

  /**
   * Mutates the caller's list, so the returned resolution shares it. The target passed in is never
   * null, so the preferred-file lookup never yields null here.
   */
  private fun createResolved(list: MutableList<VirtualFile>, target: VirtualFile): JSPathResolution {
    list.add(toPreferredFileModule(target)!!)
    return JSPathResolution(list, true)
  }

  /**
   * "." and an empty element stay in place, and ".." moves up. At a file system root ".." yields
   * null, which makes the walk partial.
   */
  private fun resolvePathElement(parent: VirtualFile, path: String): VirtualFile? =
    if (path == "." || path.isEmpty()) {
      parent
    }
    else if (path == "..") {
      parent.parent
    }
    else {
      parent.findChild(path)
    }

  /**
   * Hook for subclasses to forbid resolving a name as written. It also filters the files that a
   * directory resolves to.
   */
  protected open fun allowDirectResolve(name: String): Boolean {
    return true
  }

  private fun nodeLoadModuleByRelativeName(relativePath: String,
                                           elements: Array<JSParsedPathElement>,
                                           containingDirectory: VirtualFile): JSPathResolution {
    var moduleNameForProcessing = relativePath
    // Only inside a @types directory are scoped names such as @scope/pkg rewritten into their
    // types-directory form.
    if (NodeModuleUtil.isTypesDir(containingDirectory) && relativePath.startsWith("@")) {
      // scoped package names are converted to their @types directory form
      moduleNameForProcessing = TypeScriptFileImportsResolverImpl.convertToTypesDirectory(moduleNameForProcessing)
    }
    val normalized = moduleNameForProcessing != relativePath
    // Re-parsing is needed only when the name changed, because the caller's elements describe the
    // original text.
    val toProcessParts = if (normalized) parseTextElements(moduleNameForProcessing) else elements
    val result = loadModuleFromFileOrDirectory(moduleNameForProcessing, toProcessParts, containingDirectory, true)
    // An empty or unconverted result is returned unchanged. Otherwise the chain is rebuilt with
    // its first entry doubled.
    if (result.size() == 0 || !normalized) {
      return result
    }
    // the first resolved file is added twice
    val virtualFileList: MutableList<VirtualFile> = mutableListOf()
    val it: Iterator<VirtualFile> = result.chain.iterator()
    while (it.hasNext()) {
      val virtualFile = it.next()
      if (virtualFileList.size == 0)
        virtualFileList.add(virtualFile)
      virtualFileList.add(virtualFile)
    }
    return JSPathResolution(virtualFileList, result.isFullChainResolved)
  }

  private fun parseTextElements(suffix: String): Array<JSParsedPathElement> =
    JSParsedPathElement.Parser.parseReferenceText(suffix, resolveContext.isUrlEncoded)


  /**
   * Returns the first existing child in extensionsWithSuffixes order. A directory named name plus
   * an extension also matches.
   */
  private fun tryAddingExtensions(directory: VirtualFile, name: String): VirtualFile? {
    extensionsWithSuffixes.forEach { extension ->
      directory.findChild(name + extension)?.let { return it }
    }
    return null
  }

  private fun findRootDirWithLongestPrefix(path: String): VirtualFile? {
    var maxLength = 0
    var rootDir: VirtualFile? = null

    for (root in resolveContext.rootDirs) {
      // The trailing slash stops /p/src from matching /p/src2/x. With equal lengths, the first
      // root dir is kept.
      val rootPath = root.path + "/"
      if (path.startsWith(rootPath) && rootPath.length > maxLength) {
        maxLength = rootPath.length
        rootDir = root
      }
    }

    return rootDir
  }

  private fun tryLoadModuleWithPathMapping(moduleName: String): VirtualFile? {
    val baseUrl: VirtualFile? = resolveContext.baseUrl()

    // baseUrl is read before this check, but it only matters when mappings exist.
    if (hasPathMappings()) {
      val target = resolveFromPathMappings(moduleName, baseUrl)
      if (target != null) {
        return target
      }
    }

    return null
  }

  private fun resolveFromPathMappings(moduleName: String, baseUrl: VirtualFile?): VirtualFile? {
    val mappings = resolveContext.pathsMappings()
    // Picks the best matching substitution together with the text that its star matched.
    val maxElementByPaths: Pair<JSModulePathSubstitution, String>? = JSPathMappingsUtil.findMaxElementByPaths(moduleName, mappings)

    if (maxElementByPaths != null) {
      val substitution: JSModulePathSubstitution = maxElementByPaths.first
      val starValue: String = maxElementByPaths.second
      val mappingsForFile: Collection<String> = JSPathMappingsUtil.getMappings(substitution, starValue, true)
      val mappingsNotForFile: Collection<String> = JSPathMappingsUtil.getMappings(substitution, starValue, false)

      if (mappingsNotForFile.isEmpty() && mappingsForFile.isEmpty()) {
        return null
      }

      val root: VirtualFile = baseUrl ?: resolveContext.contextDirectory()
      // Mappings that are not marked for files are tried before file mappings. Every candidate
      // gets the star value substituted and is loaded, and the first one that yields a target
      // wins.
      val candidates: List<String> = mappingsNotForFile + mappingsForFile
      val resolvedVirtualFiles = candidates.map { JSPathMappingsUtil.replaceStarForMapping(it, starValue) }
        .mapNotNull { loader(it, root) }

      return resolvedVirtualFiles.firstOrNull()
    }

    return null
  }

  private fun loadNodeModuleFromDirectory(directory: VirtualFile): VirtualFile? {
    // The search processor chooses the file a directory stands for. Its name must still pass
    // allowDirectResolve, or the directory resolves to nothing.
    val result = resolveContext.nodeModuleSearchProcessor.loadDirectory(directory)
    if (result != null) {
      val name = result.name
      if (allowDirectResolve(name)) {
        return result
      }
    }
    return null
  }

  private fun toPreferredFileModule(file: VirtualFile?): VirtualFile? {
    if (file == null) return null
    // With symlinks preserved, the file is returned as found and is never canonicalised or
    // remapped.
    if (resolveContext.preserveSymlinks()) return file
    val canonicalFile = JSFileModuleReference.getCanonicalPreferredFile(project, file)
    return if (isReDirectCandidate(canonicalFile, file)) {
      remapToTypeScriptSourceDirectory(canonicalFile)
    }
    else {
      canonicalFile
    }
  }

  private fun isReDirectCandidate(canonicalFile: VirtualFile, file: VirtualFile): Boolean {
    if (!TypeScriptUtil.isDefinitionFile(canonicalFile)) return false
    // Only declaration files are remapped, and only if canonicalisation changed the file or it
    // lies outside the context directory.
    return canonicalFile != file || !VfsUtil.isAncestor(resolveContext.contextDirectory(), canonicalFile, true)
  }

  private fun remapToTypeScriptSourceDirectory(canonicalFile: VirtualFile): VirtualFile {
    // The nearest parent tsconfig.json decides the mapping. A missing or unparsable config keeps
    // the declaration file.
    val configFile = TypeScriptConfigUtil.getParentConfigWithName(canonicalFile, "tsconfig.json") ?: return canonicalFile
    val tsConfigService = TypeScriptConfigService.Provider.get(project)
    val tsConfig = tsConfigService.parseConfigFile(configFile) ?: return canonicalFile
    // Configs that contain the context directory are left alone, because that is the current
    // project's own output.
    if (VfsUtil.isAncestor(tsConfig.configDirectory, resolveContext.contextDirectory(), false)) return canonicalFile
    val baseDirectory = TypeScriptImportPathBuilder.detectRootDir(project, tsConfig)
    val outDirectory = tsConfig.effectiveOutDirectory
    // Equal root and out directories mean there is no separate output tree to map back from.
    if (baseDirectory == outDirectory) return canonicalFile
    // The config directory serves as both link roots, so mapping depends only on the rootDir to
    // outDir layout. If no source is found, the declaration file is kept.
    val fakeLinkedProject = TypeScriptSymlinkLinkedProject(
      tsConfig.configDirectory, tsConfig.configDirectory, baseDirectory, outDirectory, ""
    )
    return fakeLinkedProject.getSourceFileByLinkedFile(canonicalFile) ?: canonicalFile
  }

  private fun hasPathMappings(): Boolean = resolveContext.pathsMappings().isNotEmpty()
}
