// Stand-in for the host: the table types a JDBC driver reports, with the model kind each maps to.
package com.intellij.database.model.properties;

import com.intellij.database.model.ObjectKind;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum JdbcTableType {
  TABLE("TABLE", ObjectKind.TABLE),
  BASE_TABLE("BASE TABLE", ObjectKind.TABLE),
  VIEW("VIEW", ObjectKind.VIEW),
  MATERIALIZED_VIEW("MATERIALIZED VIEW", ObjectKind.MAT_VIEW),
  SEQUENCE("SEQUENCE", ObjectKind.SEQUENCE),
  SYNONYM("SYNONYM", ObjectKind.SYNONYM),
  OTHER("", ObjectKind.TABLE);

  private final String myName;
  private final ObjectKind myKind;

  JdbcTableType(@NotNull String name, @NotNull ObjectKind kind) {
    myName = name;
    myKind = kind;
  }

  public @NotNull ObjectKind getKind() {
    return myKind;
  }

  /** The type of the given name (case ignored); OTHER, a table, for any other name. */
  public static @NotNull JdbcTableType findByName(@Nullable String name) {
    for (JdbcTableType type : values()) {
      if (type.myName.equalsIgnoreCase(name)) return type;
    }
    return OTHER;
  }
}
