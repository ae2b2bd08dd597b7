package com.intellij.javascript.debugger

import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression
import com.intellij.lang.javascript.psi.JSLiteralExpression
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.lang.javascript.psi.JSThisExpression
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.xdebugger.evaluation.ExpressionInfo
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

object JSDebuggerSupportUtils {
  /**
   * The evaluation info of the place under the mouse: the expression found by [findExpressionToEvaluate], made by the
   * factory; rejected where there is nothing that can be evaluated without running code.
   */
  @JvmStatic
  fun getEvaluationInfo(element: PsiElement, document: Document, expressionInfoFactory: ExpressionInfoFactory): Promise<ExpressionInfo> {
    val expression = findExpressionToEvaluate(element) ?: return Promises.rejectedPromise("No expression to evaluate")
    return expressionInfoFactory.create(expression, document)
  }

  /**
   * The name of a declaration (a variable, parameter or function name) is evaluated as itself; otherwise the innermost
   * expression around the element, if it is a reference, `this` or an indexed access; and only if reading it runs no
   * code (no call or `new` in its qualifiers or index).
   */
  private fun findExpressionToEvaluate(element: PsiElement): PsiElement? {
    val parent = element.parent
    if (parent is PsiNameIdentifierOwner && parent !is JSExpression && parent.nameIdentifier == element) {
      return element
    }
    val expression = PsiTreeUtil.getParentOfType(element, JSExpression::class.java, false) ?: return null
    return when (expression) {
      is JSReferenceExpression, is JSThisExpression, is JSIndexedPropertyAccessExpression -> expression.takeIf { isSideEffectFree(it) }
      else -> null
    }
  }

  private fun isSideEffectFree(expression: JSExpression?): Boolean = when (expression) {
    is JSThisExpression, is JSLiteralExpression -> true
    is JSReferenceExpression -> expression.qualifier.let { it == null || isSideEffectFree(it) }
    is JSIndexedPropertyAccessExpression -> isSideEffectFree(expression.qualifier) && isSideEffectFree(expression.indexExpression)
    else -> false
  }
}
