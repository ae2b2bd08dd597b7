// Stand-in for the host: the default list renderer of PSI elements (their name, then their file).
package com.intellij.ide.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.Nullable;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import java.awt.Component;

/**
 * Shows a PSI element as its name (its text when unnamed), then a space and its file name; other
 * values pass through unchanged.
 */
public class DefaultPsiElementCellRenderer extends DefaultListCellRenderer {
  public String getElementText(PsiElement element) {
    return element instanceof PsiNamedElement named ? named.getName() : element.getText();
  }

  public @Nullable String getContainerText(PsiElement element, String name) {
    PsiFile file = element.getContainingFile();
    return file == null ? null : file.getName();
  }

  @Override
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    Object text = value;
    if (value instanceof PsiElement element) {
      String elementText = getElementText(element);
      String container = getContainerText(element, elementText);
      text = container == null ? elementText : elementText + " " + container;
    }
    return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
  }
}
