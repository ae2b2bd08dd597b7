// Stand-in for the host: makes Ruby PSI from text (nothing here).
package org.jetbrains.plugins.ruby.ruby.lang.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public final class RubyElementFactory {
  /**
   * Returns null in this stub; the Ruby plugin builds PSI from the text.
   */
  public static PsiElement createElementFromText(@NotNull PsiElement context, @NotNull String text) {
    return null;
  }

  public static PsiFile createPseudoPhysicalFile(@NotNull Project project, @NotNull FileType fileType, @NotNull String text) {
    return null;
  }

  public static @org.jetbrains.annotations.Nullable org.jetbrains.plugins.ruby.ruby.lang.psi.basicTypes.RSymbol createSymbol(@NotNull PsiElement context, @NotNull String name) {
    return null;
  }
}
