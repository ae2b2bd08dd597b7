package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.openapi.util.TextRange;

/** A template string literal with its embedded expressions. */
public interface JSStringTemplateExpression extends JSExpression {
  JSExpression[] getArguments();

  /**
   * The ranges, relative to this element, of the text between the backquotes and the {@code ${...}} arguments, empty ones
   * included: {@code `a${b}`} gives the ranges of {@code a} and of the empty text before the closing backquote.
   */
  default TextRange @org.jetbrains.annotations.NotNull [] getStringRangesWithEmpty() {
    java.util.List<TextRange> result = new java.util.ArrayList<>();
    int shift = getTextRange().getStartOffset();
    int start = -1;
    for (com.intellij.lang.ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      com.intellij.psi.tree.IElementType type = child.getElementType();
      if (type == com.intellij.lang.javascript.JSTokenTypes.BACKQUOTE || type == com.intellij.lang.javascript.JSTokenTypes.DOLLAR) {
        if (start >= 0) result.add(new TextRange(start, child.getStartOffset()).shiftRight(-shift));
        // an opening backquote starts a string part; a closing one or a $ ends it
        start = type == com.intellij.lang.javascript.JSTokenTypes.BACKQUOTE && start < 0 && result.isEmpty() ? child.getTextRange().getEndOffset() : -1;
      }
      else if (type == com.intellij.lang.javascript.JSTokenTypes.RBRACE) {
        start = child.getTextRange().getEndOffset();
      }
    }
    return result.toArray(new TextRange[0]);
  }

  /** The index of the first argument of a tagged call that comes from the template. */
  int getFirstArgumentIndex();

  /** The ranges of the literal string parts, relative to this element. */
  TextRange[] getStringRanges();
}
