// Stand-in for the host: an intention that does nothing, named after an inspection.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class EmptyIntentionAction implements IntentionAction {
  private final String myName;

  public EmptyIntentionAction(@NotNull String name) {
    myName = name;
  }

  @Override
  public @NotNull String getText() {
    return myName;
  }

  @Override
  public @NotNull String getFamilyName() {
    return myName;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    // Never available here, unlike the host's EmptyIntentionAction, which reports itself as
    // available.
    return false;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }
}
