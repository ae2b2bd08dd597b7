// Stand-in for the host: a SQL PSI element that can be backed by a stub (SQL language engine).
package com.intellij.sql.psi.stubs;

import com.intellij.sql.psi.SqlElement;

public interface SqlStubbedElement extends SqlElement {
}
