// Stand-in for the host: the database plug-in's dialect of one DBMS, with what DDL it supports.
package com.intellij.database.dialects;

public interface DatabaseDialectEx extends DatabaseDialect {
  default boolean supportsCheckOptionsForViews() {
    return false;
  }
}
