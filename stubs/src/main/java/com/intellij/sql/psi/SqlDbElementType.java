// Stand-in for the host: the SQL language engine's object kinds beyond those of the database model.
package com.intellij.sql.psi;

import com.intellij.database.model.ObjectKind;
import org.jetbrains.annotations.NotNull;

public class SqlDbElementType extends ObjectKind {
  public static final SqlDbElementType SCHEDULED_EVENT = new SqlDbElementType("scheduled event");
  public static final SqlDbElementType CONDITION = new SqlDbElementType("condition");
  public static final SqlDbElementType SERVER = new SqlDbElementType("server");
  public static final SqlDbElementType STATEMENT = new SqlDbElementType("statement");

  public SqlDbElementType(@NotNull String code) {
    super(code);
  }
}
