// Stand-in for the host: the type of a SQL expression (SQL language engine).
package com.intellij.sql.psi;

public interface SqlType {
  SqlType UNKNOWN = new SqlType() {
    @Override
    public String toString() {
      return "UNKNOWN";
    }
  };
}
