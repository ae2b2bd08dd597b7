// Stand-in for the host: the live-template context of HTML text (no HTML text is recognized here).
package com.intellij.codeInsight.template;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlTextContextType extends TemplateContextType {
  public HtmlTextContextType() {
    super("HTML_TEXT", "HTML Text");
  }

  @Override
  public boolean isInContext(@NotNull PsiFile file, int offset) {
    return isInContext(file.findElementAt(offset));
  }

  public static boolean isInContext(@Nullable PsiElement element) {
    return false;
  }
}
