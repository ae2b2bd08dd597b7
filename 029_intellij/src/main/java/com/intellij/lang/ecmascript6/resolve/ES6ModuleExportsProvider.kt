/*
 * Lists the exported declarations of a module-like scope to a processor, and supplies the extra
 * scopes that `export * from` declarations pull in. processExports walks TypeScript class members
 * directly. For TypeScript modules, embedded modules and JS files, it walks declarations through
 * an ES6ExportedElementsProcessor wrapper, then passes each default-export assignment to the
 * unwrapped processor. getAdditionalScopes uses the caller's visited collection so each export-all
 * declaration is expanded at most once.
 */
package com.intellij.lang.ecmascript6.resolve

import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.psi.JSElement
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.ResolveState

class ES6ModuleExportsProvider : JSModuleExportsProvider {
  override fun processExports(scope: PsiElement,
                              processor: JSModuleElementsProcessor,
                              weak: Boolean): Boolean {
    // TypeScript classes skip the export filter: every declaration in the class goes to the
    // processor as is, and that walk's result is returned.
    if (scope is JSClass<*> && DialectDetector.isTypeScript(scope)) {
      return JSStubBasedPsiTreeUtil.processDeclarationsInScope(scope, processor, false)
    }
    // A scope that is not module-like has no exports here, and true lets processing continue.
    if (!isModuleLike(scope)) {
      return true
    }
    val exportedElementsProcessor = ES6PsiUtil.ES6ExportedElementsProcessor(processor)
    var processingResult = JSStubBasedPsiTreeUtil.processDeclarationsInScope(scope, exportedElementsProcessor, false)
    val defaults = ES6PsiUtil.findDefaultExports(scope)
    // Default exports are offered even if the declaration walk returned false; any false from the
    // processor makes the result false, but the loop still visits the rest.
    for (defaultExport in defaults) {
      // Only ES6ExportDefaultAssignment elements are passed; other kinds of default export that
      // findDefaultExports returns are skipped.
      if (defaultExport is ES6ExportDefaultAssignment) {
        if (!processor.execute(defaultExport, ResolveState.initial())) {
          processingResult = false
        }
      }
    }
    return processingResult
  }

  private fun isModuleLike(scope: PsiElement): Boolean {
    return scope is TypeScriptModule<*> || ES6PsiUtil.isEmbeddedModule(scope) || scope is JSFile
  }

  override fun getAdditionalScopes(scope: PsiElement,
                                   visited: MutableCollection<PsiElement>): Collection<PsiElement> {
    // Only external modules that are also JSElements contribute scopes.
    if (!ES6PsiUtil.isExternalModule(scope) || scope !is JSElement) {
      return emptyList()
    }
    val children = JSStubBasedPsiTreeUtil.getChildrenByType(scope, ES6PsiUtil.DECLARATIONS)
    // `export * from` declarations contribute the modules they re-export
    return children.asSequence()
      .flatMap { child ->
        if (child is ES6ExportDeclaration && child.isExportAll) {
          child.fromClause?.let {
            // add returns false for a declaration already in visited, so it yields nothing and a
            // cycle of re-exports stops.
            if (!visited.add(child)) return@flatMap emptySequence<PsiElement>()
            return@flatMap ES6PsiUtil.getFromClauseResolvedReferences(it).asSequence()
          }
        }
        // Reached by every other child, including an export-all declaration with no from clause.
        return@flatMap emptySequence<PsiElement>()
      }
      .toList()
  }
}
