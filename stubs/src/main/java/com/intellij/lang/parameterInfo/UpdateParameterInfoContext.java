// Stand-in for the host: the parameter info being shown, as the caret moves.
package com.intellij.lang.parameterInfo;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nullable;

public interface UpdateParameterInfoContext {
  @Nullable PsiFile getFile();

  int getOffset();

  PsiElement getParameterOwner();

  void setParameterOwner(PsiElement o);

  Object[] getObjectsToView();

  void setCurrentParameter(int index);

  void setHighlightedParameter(@Nullable Object parameter);

  void setUIComponentEnabled(int index, boolean enabled);
}
