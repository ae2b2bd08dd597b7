/*
 * Resolves TypeScript import paths on top of the generic JS file resolver, adding a fixed
 * collection of file types that bounds scope-wide file enumeration. For the last segment of a
 * module path it first tries the resolver's modification-based lookup and falls back to direct
 * lookup. allowDirectResolve limits direct resolution only when this resolver uses non-default
 * extensions, folders are not allowed, the name lacks a known extension and the roots provider is
 * a TypeScriptFileReferenceRootsProvider. The companion converts a module name into a flattened
 * directory name.
 */
package com.intellij.lang.typescript.tsconfig

import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor
import com.intellij.lang.javascript.config.JSImportResolveContext
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.frameworks.modules.JSPathResolution
import com.intellij.lang.javascript.frameworks.modules.resolver.JSFileImportsResolverImpl
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FileTypeIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Processor

open class TypeScriptFileImportsResolverImpl : JSFileImportsResolverImpl, TypeScriptFileImportsResolver {

  constructor(project: Project,
              resolveContext: JSImportResolveContext,
              extensions: Array<String>,
              fileTypes: Collection<FileType>) : super(project, resolveContext, extensions) {
    this.fileTypes = fileTypes
  }

  /**
   * Kept for older callers: the search processor argument is ignored and the rest is forwarded to
   * the primary constructor.
   */
  @Deprecated("Use a different implementation")
  constructor(project: Project,
              resolveContext: TypeScriptImportResolveContext,
              ignored: NodeModuleDirectorySearchProcessor,
              extensions: Array<String>,
              fileTypes: Collection<FileType>) : this(project, resolveContext, extensions, fileTypes)

  /**
   * Set only by the primary constructor; processAllFilesInScope visits files of exactly these
   * types.
   */
  protected val fileTypes: Collection<FileType>

  override fun getExtensionsWithDot(): Array<String> = extensionsWithSuffixes

  override fun processAllFilesInScope(includeScope: GlobalSearchScope, processor: Processor<VirtualFile>) {
    // An empty scope cannot match any file, so the index is not queried at all.
    if (includeScope == GlobalSearchScope.EMPTY_SCOPE) return
    for (type in fileTypes) {
      // Cancellation is checked once per file type, before each index pass.
      ProgressManager.checkCanceled()
      FileTypeIndex.processFiles(type, processor, includeScope)
    }
  }

  override fun loadModuleForLastPart(name: String, parent: VirtualFile, result: MutableList<VirtualFile>, resolveDirectory: Boolean): JSPathResolution? {
    // resolveDirectory reaches only the direct lookup; the modification-based lookup is tried
    // first and wins whenever it returns non-null.
    return loadModuleForLastPartWithModification(name, parent, result)
           ?: loadModuleForLastPartDirectly(name, parent, resolveDirectory, result)
  }

  override fun allowDirectResolve(name: String): Boolean {
    // Each check below allows direct resolution on its own; false is returned only when all four
    // fail.
    if (isDefaultResolver) return true
    if (resolveContext.isAllowFolders) return true
    if (hasSpecifiedExtension(name)) return true

    if (resolveContext.rootsProvider !is TypeScriptFileReferenceRootsProvider) {
      return true
    }

    return false
  }

  private val isDefaultResolver: Boolean
    get() = defaultExtensions.contentEquals(TypeScriptUtil.TYPESCRIPT_EXTENSIONS)

  /**
   * Matches by suffix against the default extensions, e.g. a name ending in one of them such as
   * "./a.ts" when that extension is in the list.
   */
  private fun hasSpecifiedExtension(name: String): Boolean = defaultExtensions.any { name.endsWith(it) }

  companion object {

    fun convertToTypesDirectory(moduleName: String): String {
      var modName = moduleName
      val sep = modName.indexOf('/')
      val len = modName.length
      if (sep != -1) {
        var secondSep = modName.indexOf('/', sep + 1)
        if (secondSep == -1) secondSep = len
        val packageName = StringUtil.replace(modName.substring(1, secondSep), "/", "__")
        val suffix = if (secondSep == len - 1) "" else modName.substring(secondSep)
        modName = packageName + suffix
      }
      return modName
    }
  }
}
