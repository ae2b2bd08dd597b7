// Stand-in for the host: a clause of a SQL statement (SQL language engine).
package com.intellij.sql.psi;


public interface SqlClause extends SqlElement {
}
