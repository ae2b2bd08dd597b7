/*
 * Writes a table's CREATE statement as a single coding from its columns and primary keys. The
 * statement is wrapped in a header and footer, and subclasses can change these by overriding
 * makeTableHeaderFooter.
 */
package com.intellij.database.dialects.base.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.model.basic.BasicKey
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.script.generator.HeaderFooter

/**
 * "create table [if not exists] <name> (" then a line per column ("<name> <type> [not null]
 * [default <expr>]") and the primary key, then ")" and the footer.
 */
abstract class CreateTable<T : BasicTable>(context: ScriptingContext, element: T) : CreateProducer<T>(context, element) {
  open fun makeTableHeaderFooter(): HeaderFooter =
    HeaderFooter(listOfNotNull("create table", ifNotExists(), fqName()).joinToString(" "), "")

  override fun produceCreate() {
    val (header, footer) = makeTableHeaderFooter()
    val lines = mutableListOf<String>()
    for (column in element.columns) {
      // Each column name is quoted on its own through name(). For example, a nullable column id of
      // type int with default 0 gives "id int default 0".
      lines += listOfNotNull(name(listOf(column.name)), column.dataType.specification,
                             if (column.isNotNull) "not null" else null,
                             column.defaultExpression?.let { "default $it" }).joinToString(" ")
    }
    // Only keys marked primary are written here; other keys do not appear in this statement.
    for (key in element.children.filterIsInstance<BasicKey>().filter { it.isPrimary }) {
      lines += "primary key (" + key.colNames.joinToString(", ") { name(listOf(it)) } + ")"
    }
    newCoding {
      +header + "("
      newLine()
      +lines.joinToString(",\n") { "    $it" }
      newLine()
      +")" + footer
    }
  }
}
