// Stand-in for the host: a modifiable PostgreSQL foreign-data wrapper of a database model.
package com.intellij.database.dialects.postgres.model;

public interface PgModForeignDataWrapper {
}
