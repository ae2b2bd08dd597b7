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
}
