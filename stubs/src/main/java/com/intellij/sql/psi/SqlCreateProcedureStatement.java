// Stand-in for the host: a CREATE PROCEDURE/FUNCTION statement (SQL language engine).
package com.intellij.sql.psi;

public interface SqlCreateProcedureStatement extends SqlStatement, SqlRoutineDefinition {
}
