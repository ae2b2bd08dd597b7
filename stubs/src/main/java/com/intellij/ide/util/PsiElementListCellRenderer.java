// Stand-in for the host: how a list of PSI elements shows each one (its text and the text of where it lives).
package com.intellij.ide.util;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public abstract class PsiElementListCellRenderer<T extends PsiElement> {
  public abstract String getElementText(T element);

  protected abstract @Nullable String getContainerText(T element, String name);
}
