// Stand-in for the host: a PSI class of the SQL language engine.
package com.intellij.sql.psi.impl;

import com.intellij.psi.tree.IElementType;
import com.intellij.sql.psi.SqlStatement;
import org.jetbrains.annotations.Nullable;

public class SqlStatementImpl extends SqlCompositeElementImpl implements SqlStatement {
  public SqlStatementImpl() {
    super(null);
  }

  public SqlStatementImpl(@Nullable IElementType elementType) {
    super(elementType);
  }
}
