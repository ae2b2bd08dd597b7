// Stand-in for the host: the SQL engine's PSI element of a BEGIN ... END block.
package com.intellij.sql.psi.impl;

import com.intellij.psi.tree.IElementType;
import com.intellij.sql.psi.SqlBlockStatement;
import org.jetbrains.annotations.NotNull;

public class SqlBlockStatementImpl extends SqlStatementImpl implements SqlBlockStatement {
  public SqlBlockStatementImpl(@NotNull IElementType elementType) {
    super(elementType);
  }
}
