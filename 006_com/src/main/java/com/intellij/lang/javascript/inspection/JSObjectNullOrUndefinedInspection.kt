/*
 * Reports JavaScript references that are called or dereferenced while type-guard analysis has
 * decorated them as null, undefined, or possibly either. The visitor keeps only call targets and
 * qualifiers. It then skips references that are not narrowable and those whose parent is an elvis
 * or optional-chain access. Finally it walks the ordered mapping and registers at most one problem
 * per reference, using the message key of the first decoration found.
 */
package com.intellij.lang.javascript.inspection

import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.javascript.JavaScriptBundle
import com.intellij.lang.javascript.index.JSSymbolUtil
import com.intellij.lang.javascript.inspections.JSInspection
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSElementVisitor
import com.intellij.lang.javascript.psi.JSElvisOwner
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils
import com.intellij.lang.javascript.psi.types.JSDecoratedType
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker
import com.intellij.psi.PsiElementVisitor

open class JSObjectNullOrUndefinedInspection : JSInspection() {

  /**
   * Order matters: definite states come before "possibly" ones. A reference carrying both
   * INFERRED_NULL and INFERRED_POSSIBLY_NULL is reported only with the "is null" key, because
   * checking stops at the first match.
   */
  companion object DecoratorWithErrors {
    val mapping = listOf(
      JSDecoratedType.TypeDecoration.INFERRED_NULL_OR_UNDEFINED to "javascript.object.is.null.or.undefined",
      JSDecoratedType.TypeDecoration.INFERRED_NULL to "javascript.object.is.null",
      JSDecoratedType.TypeDecoration.INFERRED_UNDEFINED to "javascript.object.is.undefined",
      JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL to "javascript.object.is.possibly.null",
      JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_UNDEFINED to "javascript.object.is.possibly.undefined",
      JSDecoratedType.TypeDecoration.INFERRED_POSSIBLY_NULL_OR_UNDEFINED to "javascript.object.is.possibly.null.or.undefined",
    )
  }

  override fun createVisitor(holder: ProblemsHolder, session: LocalInspectionToolSession): PsiElementVisitor {
    return object : JSElementVisitor() {

      // Only references that are called or dereferenced are checked
      override fun visitJSReferenceExpression(node: JSReferenceExpression) {
        val parent = node.parent
        // For `a.b()`, the node `a.b` is the call's method expression and `a` is the qualifier of
        // `a.b`, so both are checked. A bare `x` in `let y = x` is not checked.
        if (parent is JSCallExpression && parent.methodExpression === node ||
            parent is JSReferenceExpression && parent.qualifier === node
        ) {
          checkNullabilityState(node)
        }
      }

      private fun checkNullabilityState(candidate: JSReferenceExpression) {
        // Type-guard decorations are read only for references the checker can narrow. Others are
        // left unreported.
        if (!JSTypeGuardChecker.isNarrowableReference(candidate)) {
          return
        }
        val parent = candidate.parent
        // The parent is the call or qualified reference found above. If it is an elvis or
        // optional-chain access such as `a?.b`, a null or undefined value is already tolerated, so
        // nothing is reported.
        if (parent is JSElvisOwner && JSPsiImplUtils.isElvisOrInOptChain(parent)) {
          return
        }

        val decorators: Set<JSDecoratedType.TypeDecoration> = JSTypeGuardChecker.getDecoratorsForExpression(candidate)
        for ((decorator, errorKey) in DecoratorWithErrors.mapping) {
          // Stop after the first registered problem, so one reference never gets several messages.
          if (logDecoratorError(candidate, decorators, decorator, errorKey)) return
        }

      }

      fun getReferenceName(expression: JSReferenceExpression): String {
        val accurateReferenceName = JSSymbolUtil.getAccurateReferenceName(expression)
        // When no accurate name can be resolved, the literal "Object" is passed as the message
        // argument instead.
        return accurateReferenceName?.qualifiedName ?: "Object"
      }

      private fun logDecoratorError(
        candidate: JSReferenceExpression,
        decorators: Set<JSDecoratedType.TypeDecoration>,
        decorator: JSDecoratedType.TypeDecoration,
        errorKey: String,
      ): Boolean {
        if (decorators.contains(decorator)) {
          holder.registerProblem(candidate,
                                 JavaScriptBundle.message(errorKey, getReferenceName(candidate)),
                                 problemHighlightType())
          // Returning true tells checkNullabilityState to stop scanning the mapping.
          return true
        }
        return false
      }
    }
  }

  /**
   * Subclasses can override this to change the severity used for every problem this visitor
   * registers.
   */
  protected open fun problemHighlightType(): ProblemHighlightType = ProblemHighlightType.GENERIC_ERROR_OR_WARNING

}
