// Stand-in for the host: the ELSE branch of an IF statement (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.Nullable;

public interface SqlElseClause extends SqlClause {
  @Nullable SqlElement getBody();
}
