// Stand-in for the host: visits the elements of a file and puts hints into the sink.
package com.intellij.codeInsight.hints;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface InlayHintsCollector {
  /** Returns false to stop the traversal. */
  boolean collect(@NotNull PsiElement element, @NotNull Editor editor, @NotNull InlayHintsSink sink);
}
