// Stand-in for the host: the THEN branch of an IF statement (SQL language engine).
package com.intellij.sql.psi;


public interface SqlThenClause extends SqlClause {
}
