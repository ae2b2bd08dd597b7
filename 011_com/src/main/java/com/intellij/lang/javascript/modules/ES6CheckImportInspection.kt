/*
 * Inspects ES6 imports and reports those whose names cannot be resolved in the target module.
 * Reports are registered as weak warnings by default. The visitor sends default-import bindings
 * and import/export specifiers to two protected checks, which subclasses can call with another
 * highlight type. Each reported problem is offered quick fixes from getFixes. getFixes first tries
 * to switch between default and named import, then to add an export modifier, and otherwise falls
 * back to create-style fixes for unresolved references. No check runs at all in files where the
 * Flow checker service is active.
 */
package com.intellij.lang.javascript.modules

import com.intellij.codeHighlighting.HighlightDisplayLevel
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.ecmascript6.psi.ES6FromClause
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.javascript.JSStringUtil
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.frameworks.flow.validation.FlowJSAnnotatorCheckerProvider
import com.intellij.lang.javascript.inspections.JSInspection
import com.intellij.lang.javascript.intentions.ES6AddExportModifierIntention
import com.intellij.lang.javascript.psi.JSElementVisitor
import com.intellij.lang.javascript.psi.JSFile
import com.intellij.lang.javascript.psi.JSModuleStatusOwner
import com.intellij.lang.javascript.psi.JSNamedElement
import com.intellij.lang.javascript.psi.resolve.JSResolveResult
import com.intellij.lang.javascript.validation.JSReferenceChecker
import com.intellij.lang.javascript.validation.fixes.ES6ConvertDefaultImportToSpecifierFix
import com.intellij.lang.javascript.validation.fixes.ES6ConvertSpecifierToDefaultFix
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.ResolveResult
import com.intellij.util.containers.ContainerUtil

open class ES6CheckImportInspection : JSInspection() {
  override fun createVisitor(holder: ProblemsHolder, session: LocalInspectionToolSession): PsiElementVisitor =
    if (FlowJSAnnotatorCheckerProvider.isServiceActive(holder.file)) {
      // When the Flow service is active, a visitor that reports nothing is returned, so Flow
      // handles these checks instead.
      JSElementVisitor.NOP_ELEMENT_VISITOR
    }
    else {
      object : JSElementVisitor() {
        override fun visitES6ImportedBinding(importedBinding: ES6ImportedBinding) {
          // Both callbacks skip elements that are not in an ES6 dialect before reaching the shared
          // checks.
          if (!DialectDetector.isES6(importedBinding)) return
          this@ES6CheckImportInspection.visitES6ImportedBindingImpl(importedBinding, holder)
        }

        override fun visitES6ImportExportSpecifier(specifier: ES6ImportExportSpecifier) {
          if (!DialectDetector.isES6(specifier)) return
          this@ES6CheckImportInspection.visitSpecifierImpl(holder, specifier)
        }
      }
    }

  override fun getDefaultLevel(): HighlightDisplayLevel {
    return HighlightDisplayLevel.WEAK_WARNING
  }

  protected fun visitES6ImportedBindingImpl(
    importedBinding: ES6ImportedBinding,
    holder: ProblemsHolder,
    problemHighlightType: ProblemHighlightType = ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
  ) {
    // Namespace imports such as "* as ns" import the whole module, so there is no default export
    // to check.
    if (importedBinding.isNamespaceImport) return
    val decl = importedBinding.getDeclaration()
    if (decl == null) {
      return
    }
    val resolveResult = importedBinding.findReferencedElements()
    val from = decl.getFromClause()
    // A problem is reported only when the binding resolves to nothing while the from clause
    // resolves, since an unresolved module path is left for other checks.
    if (from != null && resolveResult.isEmpty()) {
      val elements = from.resolveReferencedElements()
      val e = ContainerUtil.getFirstItem(elements)
      // Requires exactly one resolved target whose module status is ES6; for example, a CommonJS
      // target or two candidate files means no report.
      if (elements.size == 1 && e is JSModuleStatusOwner
          && (e as JSModuleStatusOwner).getModuleStatus() == JSModuleStatusOwner.ModuleStatus.ES6) {
        val elementForError: PsiElement = importedBinding.getNameIdentifier() ?: importedBinding

        val message = JavaScriptBundle.message("es6.default.export.not.declared")

        holder.registerProblem(elementForError, message, problemHighlightType,
                               *getFixes(importedBinding, null, null))
      }
    }
  }

  protected fun visitSpecifierImpl(
    holder: ProblemsHolder,
    node: ES6ImportExportSpecifier,
    problemHighlightType: ProblemHighlightType = ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
  ) {
    val declaration = node.getDeclaration()
    // Specifiers without a declaration or from clause are not checked.
    val fromClause = declaration?.getFromClause() ?: return
    if (isUnresolvedFromPart(fromClause)) {
      return
    }
    // ReactComponent imported from an ".svg" path is skipped entirely.
    if (isSpecialReactSvgImport(node, fromClause)) {
      return
    }

    val resolveResult: Array<ResolveResult> = node.multiResolve(false)
    val elementForError: PsiElement = node.getReferenceNameElement() ?: node

    if (resolveResult.isEmpty()) {
      addSpecifierError(node, holder, elementForError, node.getReferenceName(), problemHighlightType)
    }
    else {
      // toElements gives the elements the results point to; if any exist, the specifier counts as
      // resolved and nothing is reported.
      val jsResolveResult = JSResolveResult.toElements(resolveResult)

      if (jsResolveResult.isEmpty()) {
        // The results exist but carry no usable element; the first JSResolveResult with a problem
        // key gives the message and fixes, and the method stops there.
        for (resolveElement in resolveResult) {
          if (resolveElement is JSResolveResult) {
            val resolveProblemKey: String? = resolveElement.getResolveProblemKey()
            if (resolveProblemKey != null) {
              holder.registerProblem(elementForError, JavaScriptBundle.message(resolveProblemKey),
                                     problemHighlightType,
                                     *getFixes(node, resolveElement.getElement(), resolveProblemKey))
              return
            }
          }
        }
        // No result explained the failure, so the generic "cannot resolve" error is reported
        // instead.
        addSpecifierError(node, holder, elementForError, node.getReferenceName(), problemHighlightType)
      }
    }
  }

  private fun isSpecialReactSvgImport(node: ES6ImportExportSpecifier, fromClause: ES6FromClause): Boolean {
    // A from clause with no reference text is never treated as this special case.
    val unquotedPath = JSStringUtil.unquoteStringLiteralValue(fromClause.getReferenceText() ?: return false)
    if (unquotedPath.endsWith(".svg")) {
      val specifierName = node.getReferenceName()
      return "ReactComponent" == specifierName
    }
    return false
  }

  private fun isUnresolvedFromPart(fromClause: ES6FromClause): Boolean {
    // An empty path returns false, so the specifier is still checked; for example, from 'x'
    // resolving to nothing returns true and the specifier check is skipped.
    val unquotedPath = JSStringUtil.unquoteStringLiteralValue(StringUtil.notNullize(fromClause.getReferenceText()))
    if (unquotedPath.isEmpty()) return false
    return fromClause.resolveReferencedElements().isEmpty()
  }

  private fun addSpecifierError(
    node: ES6ImportExportSpecifier,
    holder: ProblemsHolder,
    elementForError: PsiElement,
    name: String?,
    problemHighlightType: ProblemHighlightType,
  ) {
    val message = JavaScriptBundle.message("es6.validate.import.error", name)
    holder.registerProblem(elementForError, message, problemHighlightType, *getFixes(node, null, null))
  }

  /**
   * Returns at most one conversion fix or one export fix, and otherwise the fixes for an
   * unresolved reference.
   */
  protected open fun getFixes(
    importExportPart: ES6ImportExportDeclarationPart,
    resolveResult: PsiElement?,
    resolveProblemKey: String?,
  ): Array<LocalQuickFix?> {
    var fix: LocalQuickFixAndIntentionActionOnPsiElement? = null
    if (importExportPart is ES6ImportSpecifier) {
      fix = ES6ConvertSpecifierToDefaultFix(importExportPart)
    }
    else if (importExportPart is ES6ImportedBinding) {
      fix = ES6ConvertDefaultImportToSpecifierFix(importExportPart)
    }
    // A conversion fix is offered only if it reports itself available for this element and file.
    if (fix != null && fix.isAvailable(importExportPart.getProject(), null, importExportPart.getContainingFile())) {
      return arrayOf(fix)
    }

    if ("javascript.element.need.to.be.exported" == resolveProblemKey &&
        resolveResult is JSNamedElement) {
      val status: JSModuleStatusOwner.ModuleStatus? = (resolveResult.getContainingFile() as? JSFile)?.getModuleStatus()
      // A null module status also passes this test; only files known to be CommonJS are excluded
      // from the export fix.
      if (status !== JSModuleStatusOwner.ModuleStatus.COMMONJS) {
        return arrayOf(ES6AddExportModifierIntention.createFixForElement(resolveResult))
      }
    }
    return JSReferenceChecker.getCreateFixesForUnresolvedRef(importExportPart)
  }
}
