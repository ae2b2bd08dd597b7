// Stand-in for the host: a function call expression (SQL language engine).
package com.intellij.sql.psi;

public interface SqlFunctionCallExpression extends SqlExpression {
}
