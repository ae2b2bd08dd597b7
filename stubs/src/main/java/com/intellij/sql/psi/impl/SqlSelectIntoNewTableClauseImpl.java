// Stand-in for the host: a PSI class of the SQL language engine (SELECT ... INTO a new table).
package com.intellij.sql.psi.impl;

import com.intellij.psi.tree.IElementType;
import com.intellij.sql.psi.SqlDefinition;
import org.jetbrains.annotations.Nullable;

public class SqlSelectIntoNewTableClauseImpl extends SqlCompositeElementImpl implements SqlDefinition {
  public SqlSelectIntoNewTableClauseImpl(@Nullable IElementType elementType) {
    super(elementType);
  }
}
