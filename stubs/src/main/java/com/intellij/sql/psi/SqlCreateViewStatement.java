// Stand-in for the host: SQL PSI: a CREATE VIEW statement.
package com.intellij.sql.psi;


public interface SqlCreateViewStatement extends SqlCreateStatement {
}
