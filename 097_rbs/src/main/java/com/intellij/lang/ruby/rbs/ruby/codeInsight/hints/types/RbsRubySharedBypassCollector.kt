package com.intellij.lang.ruby.rbs.ruby.codeInsight.hints.types

import com.intellij.codeInsight.hints.declarative.InlayTreeSink
import com.intellij.psi.PsiElement

/**
 * Collects RBS type hints of Ruby code element by element: each element visited is handed to
 * [collectFromElement], which adds its hints to the sink.
 */
internal interface RbsRubySharedBypassCollector {
  fun collectFromElement(element: PsiElement, sink: InlayTreeSink)
}
