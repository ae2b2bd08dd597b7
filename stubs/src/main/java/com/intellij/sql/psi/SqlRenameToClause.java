// Stand-in for the host: the RENAME TO clause of an ALTER statement (SQL language engine).
package com.intellij.sql.psi;

public interface SqlRenameToClause extends SqlClause {
}
