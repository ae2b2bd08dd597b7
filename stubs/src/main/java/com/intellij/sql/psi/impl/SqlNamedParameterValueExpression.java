// Stand-in for the host: a named argument (name => value) of a routine call (SQL language engine).
package com.intellij.sql.psi.impl;

import com.intellij.sql.psi.SqlBinaryExpression;

public interface SqlNamedParameterValueExpression extends SqlBinaryExpression {
}
