// Stand-in for the host: a USING clause (SQL language engine).
package com.intellij.sql.psi;

public interface SqlUsingClause extends SqlClause {
}
