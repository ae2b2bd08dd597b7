// Stand-in for the host: the stub of a column definition (SQL language engine).
package com.intellij.sql.psi.stubs;

public interface SqlColumnStub {
  boolean isAutoVal();
}
