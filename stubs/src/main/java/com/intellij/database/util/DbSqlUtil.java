// Stand-in for the host: SQL naming helpers of the database model.
package com.intellij.database.util;

import com.intellij.database.model.DasObject;
import org.jetbrains.annotations.Nullable;

public final class DbSqlUtil {
  private DbSqlUtil() {
  }

  /** Whether the object came from a SQL script; this host's models come from none. */
  public static boolean isSqlObject(@Nullable DasObject object) {
    return false;
  }

  /** Whether the object's name was written quoted; this host's models keep no such mark. */
  public static boolean isQuoted(@Nullable DasObject object) {
    return false;
  }

  /** The SQL dialect of the DBMS; the SQL engine's dialects are not registered here. */
  public static @org.jetbrains.annotations.NotNull com.intellij.sql.dialects.SqlLanguageDialect getSqlDialect(@org.jetbrains.annotations.NotNull com.intellij.database.Dbms dbms) {
    return GENERIC_SQL;
  }

  private static final com.intellij.sql.dialects.SqlLanguageDialect GENERIC_SQL = new com.intellij.sql.dialects.SqlLanguageDialect("GenericSQL") {
  };

  /** Parses the text as a query; the SQL engine's parser is not here, so nothing is parsed. */
  public static @Nullable com.intellij.sql.psi.SqlResultSetExpression parseQuery(@org.jetbrains.annotations.NotNull com.intellij.openapi.project.Project project,
                                                                               @org.jetbrains.annotations.NotNull com.intellij.lang.Language dialect,
                                                                               @org.jetbrains.annotations.NotNull String text,
                                                                               @Nullable Object context) {
    return null;
  }

  public static @org.jetbrains.annotations.NotNull com.intellij.util.containers.JBIterable<com.intellij.database.psi.DbDataSource> getAppropriateDataSources(
    @org.jetbrains.annotations.NotNull com.intellij.psi.PsiFile file, boolean includeForced, boolean matchingOnly) {
    return com.intellij.util.containers.JBIterable.empty();
  }

  /** The SQL dialect the element is written in, or null. */
  public static @Nullable com.intellij.sql.dialects.SqlLanguageDialect getSqlDialect(@Nullable com.intellij.psi.PsiElement element) {
    return element != null && element.getLanguage() instanceof com.intellij.sql.dialects.SqlLanguageDialect
           ? (com.intellij.sql.dialects.SqlLanguageDialect)element.getLanguage() : null;
  }
}
