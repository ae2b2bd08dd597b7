package com.intellij.lang.javascript.psi.ecma6.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSLiteralExpressionStub;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI element for a template string literal; it always reports itself as quoted.
 */
public class JSStringTemplateExpressionImpl extends JSLiteralExpressionImpl implements JSStringTemplateExpression {
  private static TokenSet STRING_TEMPLATE_PART_SET = TokenSet.create(JSTokenTypes.STRING_TEMPLATE_PART);
  public JSStringTemplateExpressionImpl(final ASTNode node) {
    super(node);
  }

  public JSStringTemplateExpressionImpl(@NotNull final JSLiteralExpressionStub stub) {
    super(stub, JSStubElementTypes.STRING_TEMPLATE_EXPRESSION);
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
    // A value exists only when there is exactly one template part; zero or several parts give
    // null.
    final ASTNode[] children = getNode().getChildren(STRING_TEMPLATE_PART_SET);
    return children.length == 1 ? children[0].getText() : null;
  }

  @Override
  public TextRange[] getStringRanges() {
    final ASTNode[] strings = getNode().getChildren(STRING_TEMPLATE_PART_SET);
    final TextRange[] result = new TextRange[strings.length];

    // Ranges are made relative to this element, e.g. an element at offset 100 with a part at
    // 101..104 yields 1..4.
    final int startOffset = getTextRange().getStartOffset();
    for(int i = 0; i < strings.length; ++i) {
      result[i] = strings[i].getTextRange().shiftRight(-startOffset);
    }
    return result;
  }

  @Override
  public PsiLanguageInjectionHost updateText(final @NotNull String text) {
    final ASTNode expr = JSChangeUtil.createExpressionFromText(getProject(), text, DialectDetector.getLanguageDialect(this));
    // The children are swapped only when the new text parses as a template again; otherwise this
    // element stays unchanged and is still returned.
    if (expr.getElementType() == JSStubElementTypes.STRING_TEMPLATE_EXPRESSION) {
      getNode().replaceAllChildrenToChildrenOf(expr);
    }
    return this;
  }
}
