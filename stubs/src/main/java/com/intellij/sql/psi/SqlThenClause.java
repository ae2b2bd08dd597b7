// Stand-in for the host: the THEN branch of an IF statement (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;

public interface SqlThenClause extends SqlClause {
  @Nullable SqlElement getBody();
}
