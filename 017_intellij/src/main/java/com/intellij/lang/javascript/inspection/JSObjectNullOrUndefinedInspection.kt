/*
 * Reports a JavaScript reference that is called or has a member read from it while its narrowed
 * type is null, undefined or both. The visitor checks only references in those two positions, then
 * checkNullabilityState reads the type with inferred decorators, takes its exact type and tests
 * decorator sets in a fixed order. Each reference gets at most one problem, named by
 * getReferenceName and shown at the severity from problemHighlightType.
 */
package com.intellij.lang.javascript.inspection

import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.javascript.JSBundle
import com.intellij.lang.javascript.index.JSSymbolUtil
import com.intellij.lang.javascript.inspections.JSInspection
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSElementVisitor
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil
import com.intellij.lang.javascript.psi.types.JSDecoratedType
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import java.util.EnumSet

open class JSObjectNullOrUndefinedInspection : JSInspection() {
  override fun createVisitor(holder: ProblemsHolder, session: LocalInspectionToolSession): PsiElementVisitor {
    return object : JSElementVisitor() {
      override fun visitJSReferenceExpression(node: JSReferenceExpression) {
        val parent = node.parent
        // In "a.b()" both "a.b" (the called expression) and "a" (the qualifier of "a.b") are
        // checked, while "x = a" is not.
        if ((parent is JSCallExpression && parent.methodExpression === node)
            || (parent is JSReferenceExpression && parent.qualifier === node)
        ) {
          checkNullabilityState(node)
        }
      }

      private fun checkNullabilityState(candidate: JSReferenceExpression) {
        // References that type guards cannot narrow are skipped before any type is computed.
        if (!JSTypeGuardChecker.isNarrowableReference(candidate)) return
        val type = JSResolveUtil.getElementJSTypeWithInferredDecorators(candidate)
        // When no exact type can be found, nothing is reported.
        val exactType = JSTypeGuardChecker.getExactType(type) ?: return
        // The combined null-or-undefined set is tested first, so a match there takes priority over
        // the single-decoration messages below; the else-if chain never reports twice for one
        // reference.
        if (TypeScriptTypeRelations.hasExplicitDecorators(exactType, JSTypeGuardChecker.NULL_OR_UNDEFINED)) {
          holder.registerProblem(candidate, JSBundle.message("javascript.object.is.null.or.undefined", getReferenceName(candidate)), problemHighlightType())
        }
        else if (TypeScriptTypeRelations.hasExplicitDecorators(exactType, EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_NULL))) {
          holder.registerProblem(candidate, JSBundle.message("javascript.object.is.null", getReferenceName(candidate)), problemHighlightType())
        }
        else if (TypeScriptTypeRelations.hasExplicitDecorators(exactType, EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_UNDEFINED))) {
          holder.registerProblem(candidate, JSBundle.message("javascript.object.is.undefined", getReferenceName(candidate)), problemHighlightType())
        }
      }

      /**
       * Uses the qualified name when an accurate one can be found and falls back to "Object"
       * otherwise.
       */
      fun getReferenceName(expression: JSReferenceExpression): String {
        val accurateReferenceName = JSSymbolUtil.getAccurateReferenceName(expression)
        return accurateReferenceName?.qualifiedName ?: "Object"
      }
    }
  }

  /**
   * Open so that subclasses can change the severity of every problem reported by this inspection.
   */
  protected open fun problemHighlightType(): ProblemHighlightType {
    return ProblemHighlightType.GENERIC_ERROR_OR_WARNING
  }
}
