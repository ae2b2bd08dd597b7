// Stand-in for the host: a PSI class of the SQL language engine (a procedure/function definition inside a package).
package com.intellij.sql.psi.impl;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.Nullable;

public class SqlProcedureDefinitionImpl extends SqlCompositeElementImpl {
  public SqlProcedureDefinitionImpl(@Nullable IElementType elementType) {
    super(elementType);
  }
}
