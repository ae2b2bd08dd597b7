/*
 * Runs the retriever's foreign-server lookup once for each foreign data wrapper of a database, as
 * a (PgModDatabase) -> Unit function.
 */
package com.intellij.database.dialects.postgres.introspector

import com.intellij.database.dialects.postgres.model.PgModDatabase

/**
 * Introspects foreign servers
 */
internal class IntrospectForeignServersAction(private val retriever: PostgresIntrospector.MyDatabaseRetriever) : (PgModDatabase) -> Unit {
  override fun invoke(it: PgModDatabase) {
    // With no foreign data wrappers, nothing is retrieved.
    it.foreignDataWrappers.forEach(retriever::retrieveForeignServers)
  }
}
