// Stand-in for the host: how a list of PSI elements shows each one (its text and the text of where it lives).
package com.intellij.ide.util;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public abstract class PsiElementListCellRenderer<T extends PsiElement> {
  public abstract String getElementText(T element);

  protected abstract @Nullable String getContainerText(T element, String name);

  /** No icons are drawn here. */
  protected @Nullable javax.swing.Icon getIcon(PsiElement element) {
    return null;
  }

  protected int getIconFlags() {
    return 0;
  }

  /** The key the list is sorted by: the element's text, then where it lives. */
  public Comparable getComparingObject(T element) {
    String text = getElementText(element);
    String container = getContainerText(element, text);
    return container == null ? String.valueOf(text) : text + " " + container;
  }
}
