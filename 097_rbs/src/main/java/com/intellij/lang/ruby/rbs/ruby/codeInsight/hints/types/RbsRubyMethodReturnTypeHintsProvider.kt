/*
 * Builds one collector per file and editor. A single
 * RbsRubyMethodReturnTypeHintsProviderCollector, made for the file's project, receives each
 * element the platform visits through a SharedBypassCollector that only forwards the call.
 */
package com.intellij.lang.ruby.rbs.ruby.codeInsight.hints.types

import com.intellij.codeInsight.hints.declarative.InlayHintsCollector
import com.intellij.codeInsight.hints.declarative.InlayHintsProvider
import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.codeInsight.hints.declarative.SharedBypassCollector
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Shows the RBS return types of the Ruby methods of a file, element by element.
 */
class RbsRubyMethodReturnTypeHintsProvider : InlayHintsProvider {
  override fun createCollector(file: PsiFile, editor: Editor): InlayHintsCollector {
    // Created once per collector request, so every element of this pass goes to the same instance.
    val collector = RbsRubyMethodReturnTypeHintsProviderCollector(file.project)
    return object : SharedBypassCollector {
      override fun collectFromElement(element: PsiElement, sink: InlayTreeSink) = collector.collectFromElement(element, sink)
    }
  }
}
