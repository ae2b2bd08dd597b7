/*
 * Generates SQLite drop statements for tables, virtual tables, views, triggers and indexes.
 * createDropProducer picks a producer class by element type, and each producer's produce writes
 * its statement inside a coding block. Ordinary and virtual tables go through the shared
 * generateSqliteTable helper, while views, triggers and indexes reuse the base class's body
 * helpers. Any other element falls back to the base generator.
 */
package com.intellij.database.scripting.sqlite

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.sqlite.SqliteIndex
import com.intellij.database.model.sqlite.SqliteTable
import com.intellij.database.model.sqlite.SqliteTrigger
import com.intellij.database.model.sqlite.SqliteView
import com.intellij.database.model.sqlite.SqliteVirtualTable
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ElementProducer
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

class SqliteDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task) {

  companion object {
    private val SUPPORTED = setOf(ObjectKind.TABLE,
                                  ObjectKind.VIRTUAL_TABLE,
                                  ObjectKind.VIEW,
                                  ObjectKind.INDEX,
                                  ObjectKind.TRIGGER)

    /**
     * The context argument is ignored, so the answer depends only on kind: true for the five kinds
     * in SUPPORTED, false for everything else.
     */
    fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
      return kind in SUPPORTED
    }
  }

  private inner class SqliteDropTable(element: SqliteTable) : DropTable(element) {
    override fun produce() {
      generateSqliteTable(this)
    }
  }

  /**
   * This extends the generic DropProducer rather than DropTable, but its output is the same as an
   * ordinary table's.
   */
  private inner class SqliteDropVirtualTable(element: SqliteVirtualTable) : BaseDropGenerator.DropProducer<SqliteVirtualTable>(element) {
    override fun produce() {
      generateSqliteTable(this)
    }
  }

  inner class SqliteDropView(element: SqliteView) : DropView(element) {
    override fun produce() {
      coding { dropViewBody(this) }
    }
  }

  inner class SqliteDropTrigger(element: SqliteTrigger) : DropTrigger(element) {
    override fun produce() {
      coding { dropTriggerBody(this) }
    }
  }

  inner class SqliteDropIndex(element: SqliteIndex) : DropIndex(element) {
    override fun produce() {
      coding { dropIndexBody(this) }
    }
  }

  override fun createDropProducer(element: BasicElement): BaseDropGenerator.DropProducer<*> {
    // A when takes the first branch that matches, so the virtual-table check comes before the
    // plain table check; an element that matches both gets the virtual-table producer.
    return when (element) {
      is SqliteVirtualTable -> SqliteDropVirtualTable(element)
      is SqliteTable -> SqliteDropTable(element)
      is SqliteView -> SqliteDropView(element)
      is SqliteTrigger -> SqliteDropTrigger(element)
      is SqliteIndex -> SqliteDropIndex(element)
      else -> super.createDropProducer(element)
    }
  }

  // Ordinary and virtual tables are both dropped with "drop table"
  private fun generateSqliteTable(producer: ElementProducer<out BasicElement>) {
    // The parameter is typed as ElementProducer so that both table producers can pass themselves
    // in.
    val table = producer.element
    coding {
      // The clause from ifExists() sits between the keyword and the name, as in drop table plus
      // that clause plus the table's current-scope name.
      builder.phrase("drop table", ifExists(), table.currentScopeName())
    }
  }
}
