// Stand-in for the host: the tokens common to all SQL dialects (SQL language engine).
package com.intellij.sql.psi;

import com.intellij.psi.tree.IElementType;
import com.intellij.sql.psi.impl.SqlTokenType;

public interface SqlCommonTokens {
  IElementType SQL_OP_ASSIGN = new SqlTokenType(":=");

  com.intellij.psi.tree.TokenSet STATEMENT_SEPARATORS = com.intellij.psi.tree.TokenSet.create(new SqlTokenType(";"));
}
