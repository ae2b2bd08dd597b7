// Stand-in for the host: makes small PSI pieces (white space, comments) from text.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class PsiParserFacade {
  /** The project service. */
  public static final class SERVICE {
    public static @NotNull PsiParserFacade getInstance(@NotNull Project project) {
      return new PsiParserFacade();
    }
  }

  public @NotNull PsiElement createWhiteSpaceFromText(@NotNull String text) {
    return new com.intellij.psi.impl.source.tree.LeafElement(TokenType.WHITE_SPACE, text).getPsi();
  }
}
