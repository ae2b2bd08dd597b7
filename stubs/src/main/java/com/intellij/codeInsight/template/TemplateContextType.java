// Stand-in for the host: a place where live templates apply.
package com.intellij.codeInsight.template;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public abstract class TemplateContextType {
  private final String myContextId;
  private final String myPresentableName;

  protected TemplateContextType(@NotNull String id, @NotNull String presentableName) {
    myContextId = id;
    myPresentableName = presentableName;
  }

  public @NotNull String getContextId() {
    return myContextId;
  }

  public @NotNull String getPresentableName() {
    return myPresentableName;
  }

  public abstract boolean isInContext(@NotNull PsiFile file, int offset);
}
