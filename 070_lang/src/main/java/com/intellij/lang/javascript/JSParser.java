/*
 * Supports only light parsing: parseLight hands the builder to a new JSXParser fixed to the
 * JSX_HARMONY dialect, which parses from root. parse throws IllegalStateException.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LightPsiParser;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.ecmascript6.parsing.jsx.JSXParser;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class JSParser implements PsiParser, LightPsiParser {
  @Override
  @NotNull
  public ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
    throw new IllegalStateException();
  }

  @Override
  public void parseLight(IElementType root, PsiBuilder builder) {
    new JSXParser(JavaScriptSupportLoader.JSX_HARMONY, builder).parseJS(root);
  }
}
