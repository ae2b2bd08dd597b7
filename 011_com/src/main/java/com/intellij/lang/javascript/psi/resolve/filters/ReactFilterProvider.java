package com.intellij.lang.javascript.psi.resolve.filters;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/** What import candidates fit a JSX place. */
public final class ReactFilterProvider {
  private ReactFilterProvider() {
  }

  /** A JSX place: a tag name token or a JSX literal itself. An element without an AST node is none. */
  public static boolean isJSXContextPlace(@NotNull PsiElement context) {
    ASTNode node = context.getNode();
    return node != null && node.getElementType() == JSTokenTypes.XML_TAG_NAME || context instanceof JSXmlLiteralExpression;
  }
}
