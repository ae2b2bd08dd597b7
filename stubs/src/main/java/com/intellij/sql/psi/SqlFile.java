// Stand-in for the host: a file of SQL code (SQL language engine).
package com.intellij.sql.psi;

import com.intellij.psi.PsiFile;

public interface SqlFile extends PsiFile {

  /** The SQL dialect the file is written in, or null when its language is not one. */
  default @org.jetbrains.annotations.Nullable com.intellij.sql.dialects.SqlLanguageDialect getSqlLanguage() {
    return getLanguage() instanceof com.intellij.sql.dialects.SqlLanguageDialect ? (com.intellij.sql.dialects.SqlLanguageDialect)getLanguage() : null;
  }

  /** Walks the objects the file defines; this host's engine finds none. */
  default @org.jetbrains.annotations.NotNull com.intellij.database.util.DasUtil.DasTraverser traverser() {
    return com.intellij.database.util.DasUtil.dasTraverser();
  }

  /** The definitions (DDL) the file holds, in order; this host's engine finds none. */
  default @org.jetbrains.annotations.NotNull java.util.List<SqlDefinition> getDdl() {
    return java.util.List.of();
  }
}
