// Stand-in for the host: SQL PSI: a CREATE statement.
package com.intellij.sql.psi;


public interface SqlCreateStatement extends SqlStatement, SqlDefinition {
}
