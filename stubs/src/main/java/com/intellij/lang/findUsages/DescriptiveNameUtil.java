// Stand-in for the host: a readable name of an element.
package com.intellij.lang.findUsages;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class DescriptiveNameUtil {
  public static @NotNull String getDescriptiveName(@NotNull PsiElement element) {
    String text = element.getText();
    return text == null ? "" : text;
  }
}
