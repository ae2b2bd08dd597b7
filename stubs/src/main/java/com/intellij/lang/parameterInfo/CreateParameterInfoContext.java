// Stand-in for the host: where parameter info is asked for first.
package com.intellij.lang.parameterInfo;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CreateParameterInfoContext {
  @NotNull Project getProject();

  @Nullable PsiFile getFile();

  int getOffset();

  void setItemsToShow(Object @Nullable [] items);

  void showHint(@NotNull PsiElement element, int offset, @NotNull ParameterInfoHandler handler);
}
