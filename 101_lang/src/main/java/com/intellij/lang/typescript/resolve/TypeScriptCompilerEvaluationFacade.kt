/*
 * Declares a contract for obtaining types of PSI elements from a service: each type lookup comes
 * in a TSType form and a JSType form, and the JSType forms also take a usage context that defaults
 * to DEFAULT, or to CONTEXTUAL_TYPES for contextual lookups.
 */
package com.intellij.lang.typescript.resolve

import com.intellij.javascript.typeEngine.JSServicePoweredTypeEngineUsageContext
import com.intellij.javascript.types.TSType
import com.intellij.lang.javascript.psi.JSCallLikeExpression
import com.intellij.lang.javascript.psi.JSExpression
import com.intellij.lang.javascript.psi.JSType
import com.intellij.psi.PsiElement

import org.jetbrains.annotations.ApiStatus

/**
 * Marked internal, so it is not part of the stable public API.
 */
@ApiStatus.Internal
interface TypeScriptCompilerEvaluationFacade {
  /**
   * The result is nullable, so callers must handle the case where no type is returned for the
   * element.
   */
  fun getTSTypeFromService(element: PsiElement): TSType?

  fun getTypeFromService(
    element: PsiElement,
    usageContext: JSServicePoweredTypeEngineUsageContext = JSServicePoweredTypeEngineUsageContext.DEFAULT,
  ): JSType?

  fun getContextualTSTypeFromService(
    element: JSExpression,
    isForCompletion: Boolean,
  ): TSType?

  fun getContextualTypeFromService(
    element: JSExpression,
    isForCompletion: Boolean,
    usageContext: JSServicePoweredTypeEngineUsageContext = JSServicePoweredTypeEngineUsageContext.CONTEXTUAL_TYPES,
  ): JSType?

  fun getResolvedSignature(expression: JSCallLikeExpression): PsiElement?

  fun isTypeEvaluationEnabled(element: PsiElement): Boolean
}
