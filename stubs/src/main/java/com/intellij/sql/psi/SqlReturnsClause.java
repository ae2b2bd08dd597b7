// Stand-in for the host: the RETURNS clause of a routine (SQL language engine).
package com.intellij.sql.psi;

public interface SqlReturnsClause extends SqlClause {
}
