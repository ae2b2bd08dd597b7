package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;

public interface JSExpressionCodeFragment extends JSFile, PsiCodeFragment {
  /**
   * Names offered for completion at the fragment's top level.
   */
  Object[] getTopLevelVariants(PsiElement context);
  boolean isTypeContext();
}
