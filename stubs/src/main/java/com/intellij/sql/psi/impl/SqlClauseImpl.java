// Stand-in for the host: a PSI class of the SQL language engine.
package com.intellij.sql.psi.impl;

import com.intellij.psi.tree.IElementType;
import com.intellij.sql.psi.SqlClause;
import org.jetbrains.annotations.Nullable;

public class SqlClauseImpl extends SqlCompositeElementImpl implements SqlClause {
  public SqlClauseImpl() {
    super(null);
  }

  public SqlClauseImpl(@Nullable IElementType elementType) {
    super(elementType);
  }
}
