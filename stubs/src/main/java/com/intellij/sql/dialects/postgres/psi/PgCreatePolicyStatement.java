// Stand-in for the host: a PostgreSQL PSI class of the SQL language engine.
package com.intellij.sql.dialects.postgres.psi;

public class PgCreatePolicyStatement {
}
