package com.intellij.lang.javascript;

import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

/**
 * The tokens that JSTokenTypes shares with code that sits below it: the platform's white space and
 * the JavaScript tokens of that code's own checks.
 */
public interface BaseJSTokenTypes {
  IElementType WHITE_SPACE = TokenType.WHITE_SPACE;
  IElementType RBRACE = new JSElementType("RBRACE");
  IElementType COMMA = new JSElementType("COMMA");
  IElementType PLUS = new JSElementType("PLUS");
}
