// Stand-in for the host: the INTO clause of a SELECT (SQL language engine).
package com.intellij.sql.psi;

public interface SqlSelectIntoClause extends SqlClause {
}
