// Stand-in for the host: the SQL engine's PSI element of a table function call in FROM.
package com.intellij.sql.psi.impl;

import com.intellij.psi.tree.IElementType;
import com.intellij.sql.psi.SqlExpression;
import org.jetbrains.annotations.Nullable;

public class SqlFunctionCallTableExpressionImpl extends SqlCompositeElementImpl implements SqlExpression {
  public SqlFunctionCallTableExpressionImpl(@Nullable IElementType elementType) {
    super(elementType);
  }
}
