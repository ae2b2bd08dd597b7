/*
 * Turns web-types symbol locations into PSI elements, wrapped in cached-value results whose
 * dependencies include the files involved. A file-offset location maps to the nearest enclosing
 * class, object literal, export assignment or named element. File and module exports are turned
 * into PSI modules and searched for the first dotted segment of the symbol name, with later
 * segments resolved as qualified members. The first context file serves as the PSI context, so
 * callers must pass a non-empty list.
 */
package com.intellij.javascript.web.webTypes.js

import com.intellij.lang.ecmascript6.psi.JSExportAssignment
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSNamedElement
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValueProvider.Result
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.webSymbols.webTypes.WebTypesSymbol.FileExport
import com.intellij.webSymbols.webTypes.WebTypesSymbol.FileOffset
import com.intellij.webSymbols.webTypes.WebTypesSymbol.Location
import com.intellij.webSymbols.webTypes.WebTypesSymbol.ModuleExport

internal object JSSymbolResolver {

  /**
   * A branch that finds no file, module or symbol yields a null-valued result that depends on VFS
   * structure modifications, so the miss is recomputed after files change.
   */
  fun resolveSymbol(location: Location, project: Project, context: List<VirtualFile>): CachedValueProvider.Result<PsiElement> =
    when (location) {
      is FileOffset -> location.findFile()?.let { resolveFileSymbol(it, location.offset, project, context) }
      is FileExport -> location.findFile()
        ?.let { PsiManager.getInstance(project).findFile(it) }?.let {
          resolveModuleSymbol(location.symbolName, listOf(it), project, context)
        }
      is ModuleExport -> PsiManager.getInstance(project).findFile(context.first())?.let { file ->
        JSFileReferencesUtil.resolveModuleReference(file, location.moduleName)?.let {
          resolveModuleSymbol(location.symbolName, it, project, context)
        }

      }
    } ?: Result.create<PsiElement>(null, VFS_STRUCTURE_MODIFICATIONS)

  private fun resolveModuleSymbol(symbolName: String, modules: Collection<PsiElement>, project: Project, context: List<VirtualFile>): CachedValueProvider.Result<PsiElement>? {
    // Returns a null-valued result rather than null, so resolveSymbol keeps it instead of creating
    // its own.
    val psiContext = PsiManager.getInstance(project).findFile(context.first()) ?: return Result.create<PsiElement>(null, VFS_STRUCTURE_MODIFICATIONS)
    for (module in modules) {
      // A module that is not already a JS element is mapped to its module element, and one mapping
      // to nothing is skipped by the continue below.
      val jsModule = module as? JSElement ?: JSFileReferencesUtil.getModuleForPsiElement(emptyArray<String>(), module) as? JSElement
      // For example, A.b.c gives export name A and remaining names [b, c], while a name without
      // dots leaves the remainder empty.
      val (exportName, names) = symbolName.split('.').let { it[0] to it.subList(1, it.size) }
      (ES6PsiUtil.resolveSymbolInModule(exportName, psiContext, jsModule ?: continue)
        .asSequence()
        .filter(::isTargetElement)
        .mapNotNull(JSPsiUtils::getProvidedEntity)
        // resolve the remaining dotted segments one after another
        .flatMapIterable { element -> names.fold(listOf(element)) { elements, name -> resolveQualifiedAccess(elements, name) } }
        .firstOrNull())
        ?.let { return Result.create(it, context + module + VFS_STRUCTURE_MODIFICATIONS) }
    }
    // Reached when no module gives a match, which lets resolveSymbol fall back to its null-valued
    // result.
    return null
  }

  private fun resolveFileSymbol(file: VirtualFile, offset: Int, project: Project, context: List<VirtualFile>): CachedValueProvider.Result<PsiElement>? {
    return PsiManager.getInstance(project).findFile(file)
      ?.let { psiFile ->
        psiFile.findElementAt(offset)
          ?.let {
            // Climbs from the leaf at the offset to the nearest ancestor of any listed kind, and
            // the result depends on the context files plus that element.
            PsiTreeUtil.getParentOfType<JSElement>(it,
                                                   JSClass::class.java, JSObjectLiteralExpression::class.java, JSExportAssignment::class.java,
                                                   JSNamedElement::class.java)
          }?.let { result ->
            return Result.create(result, context + result)
          }
      }
    ?: return null;
  }

  private fun resolveQualifiedAccess(elements: List<PsiElement>, name: String): List<PsiElement> =
    mutableListOf<PsiElement>().also { list ->
      for (element in elements) {
        // Every element contributes all members found for the name, so one element can fan out to
        // several results or to none.
        ES6PsiUtil.createResolver(element).resolveQualifiedName(name).let { list.addAll(it) }
      }
    }
}
