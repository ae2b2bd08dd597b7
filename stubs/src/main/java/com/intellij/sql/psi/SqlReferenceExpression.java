// Stand-in for the host: a reference expression (SQL language engine).
package com.intellij.sql.psi;

public interface SqlReferenceExpression extends SqlExpression {
}
