// Stand-in for the host: one assignment of a SET clause (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;

public interface SqlSetAssignment extends SqlElement {
  @Nullable SqlExpression getLValue();
}
