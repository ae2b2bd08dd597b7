// Stand-in for the host: builds SQL types from data types (SQL language engine).
package com.intellij.sql.psi.impl;

import com.intellij.database.model.DataType;
import com.intellij.sql.dialects.SqlLanguageDialect;
import com.intellij.sql.psi.SqlPrimitiveType;
import com.intellij.sql.psi.SqlType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SqlTypeFactory {
  private SqlTypeFactory() {
  }

  public static @NotNull SqlPrimitiveType of(@Nullable DataType dataType, @NotNull SqlType.Category category) {
    return new SqlPrimitiveType(dataType, category);
  }

  /** This host's engine does not map type names to categories. */
  public static @NotNull SqlType of(@NotNull DataType dataType, @NotNull SqlLanguageDialect dialect) {
    return new SqlPrimitiveType(dataType, SqlType.Category.UNKNOWN);
  }

  public static @NotNull SqlType defaultType(@NotNull SqlType.Category category, @NotNull SqlLanguageDialect dialect) {
    return new SqlPrimitiveType(null, category);
  }
}
