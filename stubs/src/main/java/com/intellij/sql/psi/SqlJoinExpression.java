// Stand-in for the host: a JOIN of table expressions (SQL language engine).
package com.intellij.sql.psi;

public interface SqlJoinExpression extends SqlExpression {
}
