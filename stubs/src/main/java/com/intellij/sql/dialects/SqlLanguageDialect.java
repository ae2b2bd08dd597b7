// Stand-in for the host: the language of one SQL dialect (SQL language engine).
package com.intellij.sql.dialects;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

public abstract class SqlLanguageDialect extends Language {
  protected SqlLanguageDialect(@NotNull String id) {
    super(id);
  }

  /** The DBMS of the dialect. */
  public @NotNull com.intellij.database.Dbms getDbms() {
    return com.intellij.database.Dbms.UNKNOWN;
  }

  public @org.jetbrains.annotations.Nullable javax.swing.Icon getIcon() {
    return null;
  }

  /** The dialect's reserved words (upper case); the SQL engine's keyword tables are not here. */
  public @org.jetbrains.annotations.NotNull java.util.Set<String> getReservedKeywords() {
    return java.util.Collections.emptySet();
  }

  /** The database dialect of the DBMS; this host's engine has none. */
  public @org.jetbrains.annotations.Nullable com.intellij.database.dialects.DatabaseDialectEx getDatabaseDialect() {
    return null;
  }

  public com.intellij.psi.tree.TokenSet getStatementSeparators() {
    return com.intellij.psi.tree.TokenSet.EMPTY;
  }

  /** Whether the token is one of the dialect's reserved words. */
  public boolean isReservedKeyword(@org.jetbrains.annotations.Nullable com.intellij.psi.tree.IElementType type) {
    return type != null && getReservedKeywords().contains(type.toString().toUpperCase(java.util.Locale.ROOT));
  }

  /** Whether the token is reserved in the dialect's procedural language. */
  public boolean isReservedKeywordPL(@org.jetbrains.annotations.Nullable com.intellij.psi.tree.IElementType type) {
    return isReservedKeyword(type);
  }
}
