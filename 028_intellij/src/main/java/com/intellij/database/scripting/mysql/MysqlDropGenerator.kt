/*
 * Turns MySQL model elements into DROP statements. generateElement dispatches on the element's
 * concrete type to one private method per object, and each method emits a single phrase inside a
 * coding block. Elements of any other type go to unknownHowToDrop. The companion's canDrop is what
 * the scripting provider consults for complete-drop support, and its kinds match the types this
 * dispatch handles.
 */
package com.intellij.database.scripting.mysql

import com.intellij.database.model.DasRoutine
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.mysql.MysqlEvent
import com.intellij.database.model.mysql.MysqlForeignKey
import com.intellij.database.model.mysql.MysqlIndex
import com.intellij.database.model.mysql.MysqlKey
import com.intellij.database.model.mysql.MysqlRoutine
import com.intellij.database.model.mysql.MysqlSchema
import com.intellij.database.model.mysql.MysqlTable
import com.intellij.database.model.mysql.MysqlTableColumn
import com.intellij.database.model.mysql.MysqlTrigger
import com.intellij.database.model.mysql.MysqlView
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingContext

class MysqlDropGenerator(context: ScriptingContext, category: ScriptCategory) : BaseDropGenerator(context, category) {

  override fun generateElement(element: BasicElement) {
    // The first matching branch wins, and each branch writes exactly one statement.
    when (element) {
      is MysqlIndex -> generateIndex(element)
      is MysqlSchema -> generateSchema(element)
      is MysqlTable -> generateTable(element)
      is MysqlTrigger -> generateTrigger(element)
      is MysqlEvent -> generateEvent(element)
      is MysqlView -> generateView(element)
      is MysqlRoutine -> generateRoutine(element)
      is MysqlTableColumn -> generateTableColumn(element)
      is MysqlKey -> generateTableKey(element)
      is MysqlForeignKey -> generateTableForeignKey(element)
      else -> unknownHowToDrop(element)
    }
  }


  private fun generateTableForeignKey(fk: MysqlForeignKey) {
    coding {
      // A foreign key with no owning table still yields a statement, with ??? where the table name
      // belongs.
      builder.phrase("alter table", fk.table?.let { currentScopeName(it) } ?: "???", "drop foreign key", getScr(fk.name))
    }
  }

  private fun generateTableKey(key: MysqlKey) {
    // A primary key is dropped by keyword alone because it has no name in the statement. Any other
    // key is named through nameToScript, giving drop key followed by the scripted key name.
    val target = if (key.isPrimary) "primary key" else "key ${naming.nameToScript(key.name)}"
    coding {
      builder.phrase("alter table", key.table?.let { currentScopeName(it) } ?: "???", "drop", target)
    }
  }

  private fun generateTableColumn(column: MysqlTableColumn) {
    coding {
      builder.phrase("alter table", column.table?.let { currentScopeName(it) } ?: "???", "drop column", getScr(column.name))
    }
  }

  private fun generateRoutine(routine: MysqlRoutine) {
    // Any routine kind other than PROCEDURE, including an unknown one, is scripted as a function.
    val r = if (routine.routineKind == DasRoutine.Kind.PROCEDURE) "procedure" else "function"
    coding {
      builder.phrase("drop", r, ifExists(), currentScopeName(routine))
    }
  }

  private fun generateView(view: MysqlView) {
    coding {
      builder.phrase("drop view", ifExists(), currentScopeName(view), restrictCascade())
    }
  }

  private fun generateTable(table: MysqlTable) {
    // The temporary keyword is added only for temporary tables. For ordinary tables temp is null,
    // and it is passed to phrase as it stands.
    val temp = if (table.isTemporary) "temporary" else null
    coding {
      builder.phrase("drop", temp, "table", ifExists(), currentScopeName(table), restrictCascade())
    }
  }

  private fun generateEvent(event: MysqlEvent) {
    coding {
      builder.phrase("drop event", ifExists(), currentScopeName(event))
    }
  }

  private fun generateTrigger(trigger: MysqlTrigger) {
    coding {
      builder.phrase("drop trigger", ifExists(), currentScopeName(trigger))
    }
  }

  private fun generateSchema(schema: MysqlSchema) {
    coding {
      builder.phrase("drop schema", ifExists(), currentScopeName(schema))
    }
  }

  private fun generateIndex(index: MysqlIndex) {
    coding {
      // The index name comes first and its table after on, the MySQL form of drop index. A missing
      // table shows as ???.
      builder.phrase("drop index", currentScopeName(index), "on", index.table?.let { currentScopeName(it) } ?: "???")
    }
  }

  companion object {

    /**
     * These kinds can always be dropped. COLUMN is absent because canDrop checks it separately
     * against its context.
     */
    private val SUPPORTED = setOf(
      ObjectKind.INDEX,
      ObjectKind.SCHEMA,
      ObjectKind.TABLE,
      ObjectKind.SCHEDULED_EVENT,
      ObjectKind.TRIGGER,
      ObjectKind.VIEW,
      ObjectKind.ROUTINE,
      ObjectKind.KEY,
      ObjectKind.FOREIGN_KEY
    )

    // columns can be dropped only when their parent is a table (or unknown)
    fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>) =
      when (kind) {
        // Elvis binds tighter than ==, so this reads as (first context kind, or TABLE when the
        // context is empty) == TABLE. A context of [TABLE, SCHEMA] gives true, [VIEW] gives false,
        // and an empty context gives true.
        ObjectKind.COLUMN -> context.firstOrNull() ?: ObjectKind.TABLE == ObjectKind.TABLE
        else -> kind in SUPPORTED
      }
  }
}
