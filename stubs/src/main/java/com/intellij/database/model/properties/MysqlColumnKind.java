// Stand-in for the host: the kind of a MySQL column (plain or generated).
package com.intellij.database.model.properties;

public enum MysqlColumnKind {
  NORMAL, GENERATED_VIRTUAL, GENERATED_STORED
}
