// Stand-in for the host: shared quick fixes.
package com.intellij.codeInsight.intention;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class QuickFixes {
  /** A fix that does nothing. */
  public static final LocalQuickFixAndIntentionActionOnPsiElement EMPTY_FIX = new LocalQuickFixAndIntentionActionOnPsiElement(null) {
    @Override
    public @NotNull String getText() {
      return "";
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, Editor editor,
                       @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    }
  };

  private QuickFixes() {
  }
}
