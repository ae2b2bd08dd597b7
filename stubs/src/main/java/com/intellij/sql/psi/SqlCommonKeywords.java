// Stand-in for the host: the keywords common to all SQL dialects (SQL language engine).
package com.intellij.sql.psi;

import com.intellij.psi.tree.IElementType;
import com.intellij.sql.psi.impl.SqlTokenType;

public interface SqlCommonKeywords {
  IElementType SQL_LATERAL = new SqlTokenType("LATERAL");
  IElementType SQL_ARRAY = new SqlTokenType("ARRAY");

  com.intellij.sql.psi.SqlTokenType SQL_CREATE = new com.intellij.sql.psi.SqlTokenType("CREATE");
  com.intellij.sql.psi.SqlTokenType SQL_ALTER = new com.intellij.sql.psi.SqlTokenType("ALTER");
}
