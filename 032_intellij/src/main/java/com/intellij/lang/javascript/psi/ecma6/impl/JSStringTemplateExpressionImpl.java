/*
 * Models a JavaScript template literal as a literal expression whose string parts are the
 * STRING_TEMPLATE_PART child nodes. getValue and getStringRanges both read those parts, while
 * getArguments walks the direct children and keeps the expressions that come after the opening
 * backquote. Visitors that know JavaScript get the template-specific callback, and all others fall
 * back to the generic literal handling.
 */
package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSStringTemplateExpressionImpl extends JSLiteralExpressionImpl implements JSStringTemplateExpression {
  /**
   * Built once and shared, so each call to getValue or getStringRanges filters children with the
   * same token set.
   */
  private static TokenSet STRING_TEMPLATE_PART_SET = TokenSet.create(JSTokenTypes.STRING_TEMPLATE_PART);
  public JSStringTemplateExpressionImpl(final ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSStringTemplateExpression(this);
    }
    else {
      super.accept(visitor);
    }
  }

  @Override
  public boolean isQuotedLiteral() {
    return true;
  }

  @Override
  @Nullable
  public Object getValue() {
    // A plain template with one part yields that part's raw token text, while zero parts or
    // several parts split by substitutions yield null.
    final ASTNode[] children = getNode().getChildren(STRING_TEMPLATE_PART_SET);
    return children.length == 1 ? children[0].getText() : null;
  }

  @Override
  public TextRange[] getStringRanges() {
    final ASTNode[] strings = getNode().getChildren(STRING_TEMPLATE_PART_SET);
    final TextRange[] result = new TextRange[strings.length];

    // Ranges are made relative to this element, so a part at 101..104 inside a template that
    // starts at 100 becomes 1..4.
    final int startOffset = getTextRange().getStartOffset();
    for(int i = 0; i < strings.length; ++i) {
      result[i] = strings[i].getTextRange().shiftRight(-startOffset);
    }
    return result;
  }

  /** The expressions in the ${...} of the template, in order; the tag before a tagged template's backquote is none of them. */
  @Override
  public JSExpression[] getArguments() {
    List<JSExpression> result = new ArrayList<>();
    boolean inTemplate = false;
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      // The flag is never reset, so every expression child after the backquote is collected, and
      // anything before it, such as a tag, is skipped.
      if (child.getNode().getElementType() == JSTokenTypes.BACKQUOTE) inTemplate = true;
      else if (inTemplate && child instanceof JSExpression) result.add((JSExpression)child);
    }
    // A template with no substitutions returns the shared empty array.
    return result.toArray(JSExpression.EMPTY_ARRAY);
  }

  /** A tagged call gets the array of string parts first, so the template's expressions start at argument 1. */
  @Override
  public int getFirstArgumentIndex() {
    return 1;
  }
}
