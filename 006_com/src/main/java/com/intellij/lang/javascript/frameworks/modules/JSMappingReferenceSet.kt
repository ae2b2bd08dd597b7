package com.intellij.lang.javascript.frameworks.modules

import com.intellij.lang.javascript.frameworks.amd.JSModuleReference
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementResolveResult
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.PsiPolyVariantReferenceBase
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.ResolveResult
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet

/**
 * References of a module path that a path mapping (alias) applies to: one reference over the whole text for exact
 * targets, or one over the alias part followed by file references of the rest, looked up under the aliased folders.
 */
open class JSMappingReferenceSet(
  protected val unquotedRefText: String,
  protected val host: PsiElement,
  private val offsetInHost: Int,
  protected val provider: PsiReferenceProvider?,
) {
  /** The file types the references after the alias stand for; any by default. */
  protected var fileTypes: Array<FileType>? = null
    private set

  /** Which files and folders completion offers after the alias; all by default. */
  private var completionFilter: Condition<PsiFileSystemItem>? = null

  constructor(unquotedRefText: String, host: PsiElement, offsetInHost: Int, provider: PsiReferenceProvider?,
              fileTypes: Array<FileType>?, completionFilter: Condition<PsiFileSystemItem>?) :
    this(unquotedRefText, host, offsetInHost, provider) {
    this.fileTypes = fileTypes
    this.completionFilter = completionFilter
  }

  /** Extensions tried after a path that names no file as written. */
  open fun getExtensions(): Array<String> = JSModuleReference.IMPLICIT_EXTENSIONS

  /** Exact references come before aliased ones; an empty path collection adds nothing. */
  fun getAliasedAndExactReferences(substitution: JSModulePathSubstitution,
                                   aliasPaths: Collection<String>,
                                   exactPaths: Collection<String>): Collection<PsiReference> {
    val refs = mutableListOf<PsiReference>()
    if (exactPaths.isNotEmpty()) {
      refs += createExactReference(TextRange.create(offsetInHost, offsetInHost + unquotedRefText.length), exactPaths)
    }
    if (aliasPaths.isNotEmpty()) {
      refs += getAliasedReferences(substitution.mappedName, aliasPaths)
    }
    return refs
  }

  private fun getAliasedReferences(aliasText: String, aliasPaths: Collection<String>): Collection<PsiReference> {
    // The alias must be the whole text or be followed by '/' (or end with '/' itself).
    if (unquotedRefText.length < aliasText.length || !unquotedRefText.startsWith(aliasText)) return emptyList()
    val noSlash = unquotedRefText.length == aliasText.length || unquotedRefText[aliasText.length] != '/'
    if (noSlash && !aliasText.endsWith("/") && unquotedRefText.length > aliasText.length) return emptyList()

    val parent = PathsReference(TextRange.create(offsetInHost, offsetInHost + aliasText.length), aliasPaths)
    val refs = mutableListOf<PsiReference>(parent)
    if (unquotedRefText.length == aliasText.length) return refs

    // For alias "@app" and text "@app/x/y" the file references cover "x/y".
    val skip = if (noSlash) 0 else 1
    val rest = unquotedRefText.substring(aliasText.length + skip)
    val set = object : JSModuleFileReferenceSet(rest, host, offsetInHost + aliasText.length + skip, provider, null) {
      override fun computeDefaultContexts(): Collection<PsiFileSystemItem> =
        parent.multiResolve(false).mapNotNull { it.element as? PsiFileSystemItem }

      override fun isSoft(): Boolean = useSoftReferences()

      override fun getReferenceCompletionFilter(): Condition<PsiFileSystemItem> =
        completionFilter ?: super.getReferenceCompletionFilter()

      override fun createFileReference(range: TextRange, index: Int, text: String): FileReference =
        createChildReference(this, range, index, text)
    }
    refs.addAll(set.allReferences)
    return refs
  }

  /** The reference over the whole text, resolving to the exact targets of the mapping. */
  protected open fun createExactReference(rangeInHost: TextRange, paths: Collection<String>): PsiPolyVariantReference =
    PathsReference(rangeInHost, paths)

  /** Whether the references after the alias are soft (an unresolved one is no error). */
  protected open fun useSoftReferences(): Boolean = true

  /** The file reference of one segment after the alias. */
  open fun createChildReference(set: FileReferenceSet, range: TextRange, index: Int, text: String): FileReference =
    JSModuleReference(text, index, range, set, getExtensions(), null, true)

  /** Resolves to the files or folders at the given paths, trying the extensions for paths that name nothing. */
  private inner class PathsReference(range: TextRange, private val paths: Collection<String>)
    : PsiPolyVariantReferenceBase<PsiElement>(host, range, true) {
    override fun multiResolve(incompleteCode: Boolean): Array<ResolveResult> {
      val manager = PsiManager.getInstance(host.project)
      val extensions = getExtensions()
      return paths.mapNotNull { path -> findFile(path, extensions) }
        .mapNotNull { file -> if (file.isDirectory) manager.findDirectory(file) else manager.findFile(file) }
        .map { PsiElementResolveResult(it) }
        .toTypedArray()
    }

    private fun findFile(path: String, extensions: Array<String>): VirtualFile? {
      val fileSystem = LocalFileSystem.getInstance()
      fileSystem.findFileByPath(path)?.let { return it }
      return extensions.asSequence().mapNotNull { fileSystem.findFileByPath(path + it) }.firstOrNull { !it.isDirectory }
    }
  }
}
