// Stand-in for the host: the definition of a SQL routine (function, procedure, trigger body) (SQL language engine).
package com.intellij.sql.psi;

public interface SqlRoutineDefinition extends SqlElement {
}
