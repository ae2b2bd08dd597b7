// Stand-in for the host: a TABLE expression (SQL language engine).
package com.intellij.sql.psi;

public interface SqlExplicitTableExpression extends SqlExpression {
}
