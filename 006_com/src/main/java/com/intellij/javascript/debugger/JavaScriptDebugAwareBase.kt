/*
 * Base for JavaScript debug support bound to one language file type, exposed to subclasses as
 * fileType.
 */
package com.intellij.javascript.debugger

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.psi.PsiElement
import com.intellij.xdebugger.evaluation.ExpressionInfo
import com.jetbrains.javascript.debugger.JavaScriptDebugAware
import org.jetbrains.concurrency.Promise

abstract class JavaScriptDebugAwareBase(protected val fileType: LanguageFileType) : JavaScriptDebugAware() {
  /**
   * Passes the element, document and factory straight to JSDebuggerSupportUtils and returns its
   * promise.
   */
  fun getEvaluationInfo(element: PsiElement, document: Document, expressionInfoFactory: ExpressionInfoFactory): Promise<ExpressionInfo> =
    JSDebuggerSupportUtils.getEvaluationInfo(element, document, expressionInfoFactory)
}
