package com.intellij.psi.css.impl;

import com.intellij.psi.tree.IElementType;

/**
 * Element types of CSS syntax-tree nodes and tokens.
 */
public interface CssElementTypes {
  IElementType CSS_SIMPLE_SELECTOR = new IElementType("CSS_SIMPLE_SELECTOR", null);
  IElementType CSS_KEYFRAMES_SELECTOR = new IElementType("CSS_KEYFRAMES_SELECTOR", null);
  IElementType CSS_GT = new IElementType("CSS_GT", null);
  IElementType CSS_PLUS = new IElementType("CSS_PLUS", null);
  IElementType CSS_TILDA = new IElementType("CSS_TILDA", null);
  IElementType CSS_RBRACE = new IElementType("CSS_RBRACE", null);
}
