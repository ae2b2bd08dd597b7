/*
 * Stamps a database model with the retriever's introspection state, as a plain (PgModDatabase) ->
 * Unit function.
 */
package com.intellij.database.dialects.postgres.introspector

import com.intellij.database.dialects.postgres.model.PgModDatabase

/**
 * Sets introspection `state` to the database
 */
internal class IntrospectDatabaseStateSetter(private val retriever: PostgresIntrospector.MyDatabaseRetriever) : (PgModDatabase) -> Unit {
  override fun invoke(it: PgModDatabase) {
    // myState is read on each call, not captured at construction.
    it.introspectionStateNumber = retriever.myState
  }
}
