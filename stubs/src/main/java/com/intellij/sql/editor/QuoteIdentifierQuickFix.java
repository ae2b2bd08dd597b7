// Stand-in for the host: the quick fix that quotes an identifier (SQL language engine).
package com.intellij.sql.editor;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.sql.dialects.SqlLanguageDialect;
import org.jetbrains.annotations.NotNull;

public class QuoteIdentifierQuickFix implements LocalQuickFix {
  public QuoteIdentifierQuickFix(@NotNull SqlLanguageDialect dialect) {
  }
}
