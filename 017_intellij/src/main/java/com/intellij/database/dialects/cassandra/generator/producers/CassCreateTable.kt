/*
 * Produces Cassandra table creation scripts, writing nothing for comments and replacing the
 * generic table footer with a with clause built from the primary key's clustering order and the
 * table's non-default options.
 */
package com.intellij.database.dialects.cassandra.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.producers.CreateTable
import com.intellij.database.dialects.cassandra.model.CassKey
import com.intellij.database.dialects.cassandra.model.CassTable
import com.intellij.database.script.generator.HeaderFooter

internal class CassCreateTable(context: ScriptingContext, element: CassTable) : CreateTable<CassTable>(context, element) {
  override fun produceComment(exists: Boolean, comment: String?) {
    // ignore comments
  }

  override fun makeTableHeaderFooter(): HeaderFooter {
    // Only the header of the generic pair is kept; makeLikeTableFooter gets null for the key when
    // none is stored under primary key.
    val (header) = super.makeTableHeaderFooter()
    return HeaderFooter(header, makeLikeTableFooter(element, element.keys["primary key"] as CassKey?))
  }
}
