// Stand-in for the host: makes the builders that parsers feed; the host's lexing engine is not here, so none is made.
package com.intellij.lang;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiBuilderFactory {
  private static final PsiBuilderFactory ourInstance = new PsiBuilderFactory();

  public static PsiBuilderFactory getInstance() {
    return ourInstance;
  }

  public @Nullable PsiBuilder createBuilder(@NotNull Project project, @NotNull LighterLazyParseableNode chameleon) {
    return null;
  }

  public @Nullable PsiBuilder createBuilder(@NotNull Project project, @NotNull ASTNode chameleon, @Nullable com.intellij.lexer.Lexer lexer,
                                            @NotNull Language lang, @NotNull CharSequence seq) {
    return null;
  }

  public @Nullable PsiBuilder createBuilder(@NotNull Project project, @NotNull LighterLazyParseableNode chameleon,
                                            @Nullable com.intellij.lexer.Lexer lexer, @NotNull Language lang, @NotNull CharSequence seq) {
    return null;
  }
}
