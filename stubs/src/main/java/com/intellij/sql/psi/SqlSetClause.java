// Stand-in for the host: the SET clause of an UPDATE (SQL language engine).
package com.intellij.sql.psi;

public interface SqlSetClause extends SqlClause {
}
