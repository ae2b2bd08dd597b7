// Stand-in for the host: a suppress intention made from a suppress fix.
package com.intellij.codeInspection;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SuppressIntentionActionFromFix extends SuppressIntentionAction {
  private final SuppressQuickFix myFix;

  private SuppressIntentionActionFromFix(@NotNull SuppressQuickFix fix) {
    myFix = fix;
  }

  public static @NotNull SuppressIntentionAction convertBatchToSuppressIntentionAction(@NotNull SuppressQuickFix fix) {
    return new SuppressIntentionActionFromFix(fix);
  }

  @Override
  public @NotNull String getText() {
    return myFix.getName();
  }

  @Override
  public @NotNull String getFamilyName() {
    return myFix.getFamilyName();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @Nullable Editor editor, @NotNull PsiElement element) {
    // Always false here; the host asks the fix.
    return false;
  }

  /**
   * Does nothing here; the host applies the fix.
   */
  @Override
  public void invoke(@NotNull Project project, @Nullable Editor editor, @NotNull PsiElement element) {
  }
}
