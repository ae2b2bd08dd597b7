// Stand-in for the host: the token type of a SQL keyword (SQL language engine).
package com.intellij.sql.psi;

import org.jetbrains.annotations.NotNull;

public class SqlKeywordTokenType extends SqlTokenType {
  public SqlKeywordTokenType(@NotNull String debugName) {
    super(debugName);
  }
}
