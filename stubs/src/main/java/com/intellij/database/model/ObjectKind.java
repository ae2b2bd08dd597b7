// Stand-in for the host: the kind of a database model object (table, view, schema, ...).
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;

public class ObjectKind {
  /** Every kind by its code. */
  public static final java.util.Map<String, ObjectKind> ourKinds = new java.util.concurrent.ConcurrentHashMap<>();

  public static final ObjectKind SCHEMA = new ObjectKind("schema");
  public static final ObjectKind TABLE = new ObjectKind("table");
  public static final ObjectKind VIEW = new ObjectKind("view");
  public static final ObjectKind ROOT = new ObjectKind("root");
  public static final ObjectKind DATABASE = new ObjectKind("database");
  public static final ObjectKind SEQUENCE = new ObjectKind("sequence");
  public static final ObjectKind OBJECT_TYPE = new ObjectKind("object-type");
  public static final ObjectKind MAT_VIEW = new ObjectKind("mat-view");
  public static final ObjectKind MAT_LOG = new ObjectKind("mat-log");
  public static final ObjectKind COLUMN = new ObjectKind("column");
  public static final ObjectKind KEY = new ObjectKind("key");
  public static final ObjectKind FOREIGN_KEY = new ObjectKind("foreign-key");
  public static final ObjectKind CHECK = new ObjectKind("check");
  public static final ObjectKind INDEX = new ObjectKind("index");
  public static final ObjectKind TRIGGER = new ObjectKind("trigger");
  public static final ObjectKind RULE = new ObjectKind("rule");
  public static final ObjectKind ROUTINE = new ObjectKind("routine");
  public static final ObjectKind ARGUMENT = new ObjectKind("argument");
  public static final ObjectKind PACKAGE = new ObjectKind("package");
  public static final ObjectKind BODY = new ObjectKind("body");
  public static final ObjectKind SCHEDULED_EVENT = new ObjectKind("scheduled-event");
  public static final ObjectKind USER = new ObjectKind("user");
  public static final ObjectKind FOREIGN_TABLE = new ObjectKind("foreign-table");
  public static final ObjectKind EXTERNAL_SCHEMA = new ObjectKind("external-schema");
  public static final ObjectKind VIRTUAL_TABLE = new ObjectKind("virtual-table");
  public static final ObjectKind SYNONYM = new ObjectKind("synonym");
  public static final ObjectKind ALIAS_TYPE = new ObjectKind("alias-type");

  private final String myCode;

  public ObjectKind(@NotNull String code) {
    myCode = code;
    // A second kind made with a code already present is not registered, and since equality is by
    // identity it never equals the first.
    ourKinds.putIfAbsent(code, this);
  }

  @NotNull
  public String code() {
    return myCode;
  }

  /** The constant's name, e.g. FOREIGN_KEY for the code "foreign-key". */
  @NotNull
  public String getName() {
    return myCode.toUpperCase(java.util.Locale.ROOT).replace('-', '_');
  }

  @Override
  public String toString() {
    return myCode;
  }

  public static final ObjectKind NONE = new ObjectKind("none");
  public static final ObjectKind AGGREGATE = new ObjectKind("aggregate");
  public static final ObjectKind COLLECTION_TYPE = new ObjectKind("collection-type");
  public static final ObjectKind TABLE_TYPE = new ObjectKind("table-type");
  public static final ObjectKind CLUSTER = new ObjectKind("cluster");
  public static final ObjectKind TABLESPACE = new ObjectKind("tablespace");
  public static final ObjectKind DATA_FILE = new ObjectKind("data-file");
  public static final ObjectKind DEFAULT = new ObjectKind("default");
  public static final ObjectKind CONNECTION = new ObjectKind("connection");

  public static final ObjectKind OPERATOR = new ObjectKind("operator");

  /** The constant's name, as enum constants answer it. */
  @NotNull
  public String name() {
    return getName();
  }

  public static final ObjectKind ROLE = new ObjectKind("role");
  public static final ObjectKind VARIABLE = new ObjectKind("variable");
  public static final ObjectKind EXCEPTION = new ObjectKind("exception");
  public static final ObjectKind SCRIPT = new ObjectKind("script");
  public static final ObjectKind OBJECT_ATTRIBUTE = new ObjectKind("object-attribute");
  public static final ObjectKind COLLATION = new ObjectKind("collation");
  public static final ObjectKind DB_LINK = new ObjectKind("db-link");
}
