// Stand-in for the host: makes Ruby PSI from text (nothing here).
package org.jetbrains.plugins.ruby.ruby.lang.psi;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public final class RubyElementFactory {
  public static PsiElement createElementFromText(@NotNull PsiElement context, @NotNull String text) {
    return null;
  }
}
