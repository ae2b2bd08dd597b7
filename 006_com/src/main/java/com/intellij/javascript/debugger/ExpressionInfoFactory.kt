package com.intellij.javascript.debugger

import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement
import com.intellij.xdebugger.evaluation.ExpressionInfo
import org.jetbrains.concurrency.Promise

/**
 * Makes the evaluation info of the expression JSDebuggerSupportUtils picked: a language may evaluate a text other than
 * the one written (a name the compiler renamed, found through a source map), so the answer may come later.
 */
fun interface ExpressionInfoFactory {
  fun create(element: PsiElement, document: Document): Promise<ExpressionInfo>
}
