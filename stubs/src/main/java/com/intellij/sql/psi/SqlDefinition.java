// Stand-in for the host: a named definition in SQL code (SQL language engine).
package com.intellij.sql.psi;

public interface SqlDefinition extends SqlElement {
}
