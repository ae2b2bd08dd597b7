// Stand-in for the host: the SQL language engine's object kinds beyond those of the database model.
package com.intellij.sql.psi;

import com.intellij.database.model.ObjectKind;
import org.jetbrains.annotations.NotNull;

public class SqlDbElementType extends ObjectKind {
  public static final SqlDbElementType SCHEDULED_EVENT = new SqlDbElementType("scheduled event");
  public static final SqlDbElementType CONDITION = new SqlDbElementType("condition");
  public static final SqlDbElementType SERVER = new SqlDbElementType("server");
  public static final SqlDbElementType STATEMENT = new SqlDbElementType("statement");

  public static final SqlDbElementType SYSTEM_VARIABLE = new SqlDbElementType("system variable");
  public static final SqlDbElementType CHARSET = new SqlDbElementType("charset");
  public static final SqlDbElementType GENERIC_AT_LINK = new SqlDbElementType("generic at link");
  public static final SqlDbElementType CONSTRAINT = new SqlDbElementType("constraint");
  public static final SqlDbElementType ANY = new SqlDbElementType("any");

  /** The kind this kind lives in, when the engine fixes one. */
  public final ObjectKind parentType;

  public SqlDbElementType(@NotNull String code) {
    this(code, null);
  }

  public SqlDbElementType(@NotNull String code, @org.jetbrains.annotations.Nullable ObjectKind parentType) {
    super(code);
    this.parentType = parentType;
  }
}
