// Stand-in for the host: a data source of the database tool.
package com.intellij.database.psi;

public interface DbDataSource extends DbElement {
  String getName();
}
