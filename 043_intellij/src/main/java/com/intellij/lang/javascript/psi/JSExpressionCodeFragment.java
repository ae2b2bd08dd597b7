package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;

public interface JSExpressionCodeFragment extends JSFile, PsiCodeFragment {
  /** Makes the element known to the fragment, as an import would in a file; a fragment that keeps no imports ignores it. */
  default void importElement(@org.jetbrains.annotations.NotNull JSElement element) {
  }

  /**
   * Names offered for completion at the fragment's top level.
   */
  Object[] getTopLevelVariants(PsiElement context);
  boolean isTypeContext();
}
