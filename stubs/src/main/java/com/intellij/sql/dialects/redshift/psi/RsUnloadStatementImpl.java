// Stand-in for the host: a Redshift PSI class of the SQL language engine.
package com.intellij.sql.dialects.redshift.psi;

public class RsUnloadStatementImpl {
}
