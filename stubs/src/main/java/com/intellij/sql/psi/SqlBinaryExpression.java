// Stand-in for the host: a binary (operator) expression (SQL language engine).
package com.intellij.sql.psi;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.Nullable;

public interface SqlBinaryExpression extends SqlExpression {
  @Nullable IElementType getOpSign();

  @Nullable SqlExpression getLOperand();

  @Nullable SqlExpression getROperand();
}
