package com.intellij.lang.javascript.psi;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.Nullable;

/** Two operands joined by an operator: {@code a + b}, {@code a === b}, ... */
public interface JSBinaryExpression extends JSExpression {
  /** The operator's token type, or null where the tree lacks it. */
  @Nullable IElementType getOperationSign();

  @Nullable JSExpression getLOperand();

  @Nullable JSExpression getROperand();
}
