// Stand-in for the host: the ELSE branch of an IF statement (SQL language engine).
package com.intellij.sql.psi;


public interface SqlElseClause extends SqlClause {
}
