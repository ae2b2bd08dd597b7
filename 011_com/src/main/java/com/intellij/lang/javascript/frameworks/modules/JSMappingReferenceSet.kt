/*
 * Builds the PSI references for a module specifier that matched a path mapping, splitting its text
 * into an exact reference and, for aliased paths, parent references plus file references for the
 * remainder. getAliasedAndExactReferences is the entry point: the exact reference covers the whole
 * text, while the aliased branch creates parent references for the alias prefix and passes them to
 * a nested file reference set. That set resolves its segments through DelegateReferenceContext,
 * which forwards the outer context except for default roots. Those roots are the directories the
 * parent references resolve to. Subclasses can override reference creation and parent resolution.
 */
package com.intellij.lang.javascript.frameworks.modules

import com.intellij.lang.javascript.config.JSImportResolveContext
import com.intellij.lang.javascript.frameworks.modules.resolver.JSFileReferenceContext
import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiPolyVariantReference
import com.intellij.psi.PsiReference

open class JSMappingReferenceSet(
    protected val unquotedRefText: String,
    protected val host: PsiElement,
    private val offsetInHost: Int,
    protected val context: JSFileReferenceContext,
) {
    protected open fun createParentReferences(
        moduleMappingInfo: JSModuleMappingInfo,
        rangeInHost: TextRange,
        refText: String,
        paths: Collection<String>,
    ): Collection<PsiPolyVariantReference> {
        val element = moduleMappingInfo.element
        // The exact parent directory reference is always first; a path mapping reference is added
        // only when the mapping info carries a PSI element.
        val references = mutableListOf<PsiPolyVariantReference>(JSExactParentDirectoryReference(host, rangeInHost, paths))
        if (element != null) {
            references.add(JSPathMappingReference(host, rangeInHost, moduleMappingInfo, refText))
        }
        return references
    }

    protected open fun createExactReference(rangeInHost: TextRange, paths: Collection<String>): PsiPolyVariantReference {
        val implicitExtensions = context.implicitExtensions
        // The anonymous subclass is needed to instantiate JSExactFileReference here; it carries
        // the context's implicit extensions.
        return object : JSExactFileReference(host, rangeInHost, paths, implicitExtensions) {}
    }

    fun getAliasedAndExactReferences(
        moduleMappingInfo: JSModuleMappingInfo,
        aliasPaths: Collection<String>,
        exactPaths: Collection<String>,
    ): Collection<PsiReference> {
        val refs = mutableListOf<PsiReference>()
        // Exact references come before aliased ones in the result, and an empty path collection
        // adds nothing for its branch.
        if (!exactPaths.isEmpty()) {
            refs += getExactReference(exactPaths)
        }
        if (!aliasPaths.isEmpty()) {
            refs += getAliasedReferences(moduleMappingInfo, aliasPaths)
        }
        return refs
    }

    private fun getExactReference(exactPaths: Collection<String>): PsiPolyVariantReference {
        // The exact reference spans the entire unquoted text, starting at the text's offset inside
        // the host.
        val range = TextRange.create(offsetInHost, offsetInHost + unquotedRefText.length)
        return createExactReference(range, exactPaths)
    }

    private fun getAliasedReferences(moduleMappingInfo: JSModuleMappingInfo, aliasPaths: Collection<String>): Collection<PsiReference> {
        val aliasText = moduleMappingInfo.mappedName
        // True when the character right after the alias is not '/'. For alias "@app/" and text
        // "@app/x" it reads 'x', so it is true; the alias already ends with "/" and the remainder
        // starts at index 5. For alias "@app" and text "@appx" it is true while the alias has no
        // trailing slash, so the text only shares a prefix and no references are made.
        val endsWithSlash = unquotedRefText[aliasText.length] != '/'
        if (endsWithSlash && !aliasText.endsWith("/")) return emptyList()

        val parentReferenceRange = TextRange.create(offsetInHost, offsetInHost + aliasText.length)
        val parentReferences = createParentReferences(moduleMappingInfo, parentReferenceRange, aliasText, aliasPaths)

        val refs = mutableListOf<PsiReference>()
        refs.addAll(parentReferences)

        // With alias "@app" and text "@app/x" the separator at index 4 is skipped, giving
        // remainder "x" at host offset plus 5; with alias "@app/" nothing is skipped and the same
        // remainder results.
        val fileReferencesText = unquotedRefText.substring(aliasText.length + (if (endsWithSlash) 0 else 1))
        val offsetForFileReferences = offsetInHost + aliasText.length + (if (endsWithSlash) 0 else 1)

        val fileRefSet = createMappingFileReferenceSet(parentReferences, fileReferencesText, offsetForFileReferences)
        refs.addAll(fileRefSet.allReferences)

        return refs
    }

    /**
     * Path mapping references are skipped; every other parent is multi-resolved, and only file
     * system items with a virtual file survive as directories.
     */
    protected open fun resolveParentRefs(parentReferences: Collection<PsiPolyVariantReference>): List<VirtualFile> =
        parentReferences
            .filter { it !is JSPathMappingReference }
            .map { it.multiResolve(false) }
            .flatMap { JSResolveResult.toElements(it) }
            .filterIsInstance<PsiFileSystemItem>()
            .mapNotNull { it.virtualFile }

    protected open fun createMappingFileReferenceSet(
        parentReferences: Collection<PsiPolyVariantReference>,
        fileReferencesText: String,
        offsetForFileReferences: Int,
    ) = MappingFileReferenceSet(parentReferences, fileReferencesText, offsetForFileReferences)

    /**
     * The constructor parameter context shadows the outer context, so the set resolves through
     * whatever context it receives.
     */
    inner class MappingFileReferenceSet(
        val parentReferences: Collection<PsiPolyVariantReference>,
        context: JSFileReferenceContext,
        referencesText: String,
        startInElement: Int,
    ) : JSModuleFileReferenceSet(referencesText, context, host, startInElement) {
        val startOffsetInHost get() = offsetInHost

        // Wraps the parent references in a DelegateReferenceContext, so the remainder resolves
        // relative to the parents' resolved directories.
        constructor(
            parentReferences: Collection<PsiPolyVariantReference>,
            referencesText: String,
            startInElement: Int,
        ) : this(parentReferences, DelegateReferenceContext(parentReferences), referencesText, startInElement)
    }

    /**
     * Inside this inner class, context means the outer set's context; each override forwards to it
     * except getDefaultRoots.
     */
    inner class DelegateReferenceContext(private val parentReferences: Collection<PsiPolyVariantReference>) : JSFileReferenceContext {
        override fun contextDirectory(): VirtualFile = context.contextDirectory()

        override fun getRootDirs(): Collection<VirtualFile> = context.rootDirs

        override fun getImplicitExtensions(): Array<String> = context.implicitExtensions

        override fun isUrlEncoded(): Boolean = context.isUrlEncoded

        override fun getReferencesWeight(): Int = context.referencesWeight

        override fun isAllowFolders(): Boolean = context.isAllowFolders

        override fun getReferenceCompletionFilter(): Condition<PsiFileSystemItem> = context.referenceCompletionFilter

        override fun getNodeModuleSearchProcessor(): JSDirectorySearchProcessor = context.nodeModuleSearchProcessor

        override fun getPrefixPostfix(): Collection<JSImportResolveContext.PrefixPostfix> = context.prefixPostfix

        override fun pathsMappings(): Collection<JSModulePathSubstitution> = context.pathsMappings()

        override fun baseUrl(): VirtualFile? = context.baseUrl()

        override fun preserveSymlinks(): Boolean = context.preserveSymlinks()

        override fun getModuleSuffixes(): Collection<String> = context.moduleSuffixes

        override fun isNodeLikeResolution(): Boolean = context.isNodeLikeResolution

        /**
         * Ignores project, module name and context file and returns the directories the parent
         * references resolve to.
         */
        override fun getDefaultRoots(project: Project, moduleName: String, contextFile: VirtualFile): List<VirtualFile> =
            resolveParentRefs(parentReferences)
    }
}
