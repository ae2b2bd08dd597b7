// Stand-in for the host: a PSI class of the SQL language engine.
package com.intellij.sql.psi.impl;

public class SqlStatementImpl {
}
