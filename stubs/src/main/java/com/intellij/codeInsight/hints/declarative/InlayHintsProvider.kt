// Stand-in for the host: makes the collector of a file's declarative inlay hints (extension point codeInsight.declarativeInlayProvider).
package com.intellij.codeInsight.hints.declarative

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface InlayHintsProvider {
  fun createCollector(file: PsiFile, editor: Editor): InlayHintsCollector?
}

/** Collects a file's hints into a sink. */
interface InlayHintsCollector

/** A collector the host hands each element of the file in turn. */
interface SharedBypassCollector : InlayHintsCollector {
  fun collectFromElement(element: PsiElement, sink: InlayTreeSink)
}
