// Stand-in for the host: one rule of "extend selection", giving the ranges to select around an element (registered as extendWordSelectionHandler).
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public abstract class ExtendWordSelectionHandlerBase {
  public abstract boolean canSelect(@NotNull PsiElement e);

  /** The ranges to select, or null for none. */
  public @Nullable List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    return null;
  }
}
