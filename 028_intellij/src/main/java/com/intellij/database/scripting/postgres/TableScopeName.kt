/*
 * Maps a table to its scoped name through the generator, wherever a table-to-string function is
 * expected.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.postgres.PostgresTable

private class TableScopeName(private val generator: PgCreatingGenerator) : Function1<PostgresTable, String> {
  override fun invoke(table: PostgresTable) = generator.currentScopeName(table)
}
