/*
 * Shared element-type constants tagged with the CSS language, which parser and tree code compare
 * node types against.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.css.CSSLanguage;
import com.intellij.psi.tree.IElementType;

/**
 * Element types of CSS syntax-tree nodes and tokens.
 */
public interface CssElementTypes {
  IElementType CSS_SIMPLE_SELECTOR = new IElementType("CSS_SIMPLE_SELECTOR", CSSLanguage.INSTANCE);
  IElementType CSS_KEYFRAMES_SELECTOR = new IElementType("CSS_KEYFRAMES_SELECTOR", CSSLanguage.INSTANCE);
  /**
   * The three combinator tokens. Each constant is one shared instance, so node types are compared
   * by identity.
   */
  IElementType CSS_GT = new IElementType("CSS_GT", CSSLanguage.INSTANCE);
  IElementType CSS_PLUS = new IElementType("CSS_PLUS", CSSLanguage.INSTANCE);
  IElementType CSS_TILDA = new IElementType("CSS_TILDA", CSSLanguage.INSTANCE);
  IElementType CSS_RBRACE = new IElementType("CSS_RBRACE", CSSLanguage.INSTANCE);
}
