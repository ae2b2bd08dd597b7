// Stand-in for the host: a PSI class of the SQL language engine (a column definition).
package com.intellij.sql.psi.impl;

import com.intellij.psi.tree.IElementType;
import com.intellij.sql.psi.stubs.SqlColumnStub;
import org.jetbrains.annotations.Nullable;

public class SqlColumnDefinitionImpl extends SqlCompositeElementImpl {
  public SqlColumnDefinitionImpl(@Nullable IElementType elementType) {
    super(elementType);
  }

  /** The stub of the column; this host builds no stubs. */
  public @Nullable SqlColumnStub getStub() {
    return null;
  }
}
