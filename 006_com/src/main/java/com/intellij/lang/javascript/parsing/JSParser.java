package com.intellij.lang.javascript.parsing;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

/** Parses a file of one JavaScript dialect: the dialect's parser runs over the builder, which then hands back the tree under the root. */
public class JSParser implements PsiParser {
  private final JSLanguageDialect myDialect;

  public JSParser(@NotNull JSLanguageDialect dialect) {
    myDialect = dialect;
  }

  @Override
  public ASTNode parse(IElementType root, PsiBuilder builder) {
    new JavaScriptParser<>(myDialect, builder).parseJS(root);
    return builder.getTreeBuilt();
  }
}
