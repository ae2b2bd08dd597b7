/*
 * Light parser for a TypeScript dialect: each parseLight call hands the builder to a new
 * TypeScriptParser for the dialect given at construction. parse throws IllegalStateException.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LightPsiParser;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.ecmascript6.parsing.TypeScriptParser;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class TSParser implements PsiParser, LightPsiParser {
  /**
   * Fixed for the life of the instance, so one TSParser serves exactly one dialect.
   */
  @NotNull
  private final JSLanguageDialect myDialect;

  public TSParser(@NotNull JSLanguageDialect dialect) {
    myDialect = dialect;
  }

  @Override
  @NotNull
  public ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    throw new IllegalStateException();
  }

  @Override
  public void parseLight(IElementType root, PsiBuilder builder) {
    new TypeScriptParser(myDialect, builder).parseJS(root);
  }
}
