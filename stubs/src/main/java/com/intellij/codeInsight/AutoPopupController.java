// Stand-in for the host: opens the completion popup on its own (no popups here).
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Empty methods open no popup, unlike the platform's; one instance serves all projects.
 */
public class AutoPopupController {
  private static final AutoPopupController INSTANCE = new AutoPopupController();

  public static @NotNull AutoPopupController getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public void scheduleAutoPopup(@NotNull Editor editor) {
  }

  public void autoPopupParameterInfo(@NotNull Editor editor, @org.jetbrains.annotations.Nullable Object highlightedMethod) {
  }

  public void autoPopupMemberLookup(@NotNull Editor editor, @org.jetbrains.annotations.Nullable com.intellij.openapi.util.Condition<? super com.intellij.psi.PsiFile> condition) {
  }
}
