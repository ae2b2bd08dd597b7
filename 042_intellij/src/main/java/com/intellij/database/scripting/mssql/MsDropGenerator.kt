/*
 * Generates SQL Server drop statements for model elements. createDropProducer chooses a producer
 * for each element, and that producer's produce() writes one statement through the inherited
 * coding block and builder. Elements whose parent is a table type get DropUnknown, and any element
 * that matches no branch goes to the base generator. The producers are inner classes so they can
 * use the generator's helpers, such as alterTable, ifExists and currentScopeName. The companion's
 * canDrop decides from an object kind and its context kinds whether a drop is offered.
 */
package com.intellij.database.scripting.mssql

import com.intellij.database.model.DasRoutine
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.mssql.MsCheck
import com.intellij.database.model.mssql.MsConstraint
import com.intellij.database.model.mssql.MsCustomType
import com.intellij.database.model.mssql.MsDatabase
import com.intellij.database.model.mssql.MsDefaultConstraint
import com.intellij.database.model.mssql.MsForeignKey
import com.intellij.database.model.mssql.MsIndex
import com.intellij.database.model.mssql.MsKey
import com.intellij.database.model.mssql.MsRoutine
import com.intellij.database.model.mssql.MsSchema
import com.intellij.database.model.mssql.MsSequence
import com.intellij.database.model.mssql.MsSynonym
import com.intellij.database.model.mssql.MsTable
import com.intellij.database.model.mssql.MsTableColumn
import com.intellij.database.model.mssql.MsTrigger
import com.intellij.database.model.mssql.MsView
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

class MsDropGenerator(context: ScriptingContext, task: ScriptingTask) :
  BaseDropGenerator(context, task) {
  /**
   * Drops a column through its owning table: alterTable writes the table part, then the column
   * name follows " drop column" and the optional if-exists clause.
   */
  private inner class MsDropTableColumn(element: MsTableColumn) : DropTableColumn(element) {
    override fun produce() {
      coding {
        alterTable(element.likeTable)
        builder.phrase(" drop column", ifExists(), element.name.scr)
      }
    }
  }

  private inner class MsDropRoutine(element: MsRoutine) : DropRoutine(element) {
    override fun produce() {
      // Only FUNCTION yields "function"; every other routine kind is dropped as a procedure.
      val rt = if (element.routineKind == DasRoutine.Kind.FUNCTION) "function" else "procedure"
      coding(routineDropAction(rt))
    }
  }

  private inner class MsDropTrigger(element: MsTrigger) : DropTrigger(element) {
    override fun produce() {
      coding {
        words(builder, "drop trigger", ifExists(), element.name.scr, "on ")
        // The table name is written relative to the current scope; if the trigger has no table,
        // "???" plus a comment is emitted so the missing ON target stays visible in the script.
        val text = element.likeTable?.let { currentScopeName(it) }
        if (text == null) {
          builder.append("???", eoln = true, comment = "table is unknown")
        }
        else {
          builder.append(text, eoln = true)
        }
      }
    }
  }

  private inner class MsDropTable(element: MsTable) : DropTable(element) {
    override fun produce() {
      coding(tableDropAction())
    }
  }

  private inner class MsDropCustomType(element: MsCustomType) : DropProducer<MsCustomType>(element) {
    override fun produce() {
      coding(customTypeDropAction())
    }
  }

  private inner class MsDropSynonym(element: MsSynonym) : DropSynonym(element) {
    override fun produce() {
      coding(synonymDropAction())
    }
  }

  private inner class MsDropSequence(element: MsSequence) : DropSequence(element) {
    override fun produce() {
      coding(sequenceDropAction())
    }
  }

  private inner class MsDropSchema(element: MsSchema) : DropSchema(element) {
    override fun produce() {
      coding(schemaDropAction())
    }
  }

  private inner class MsDropView(element: MsView) : DropView(element) {
    override fun produce() {
      coding(viewDropAction())
    }
  }

  private inner class MsDropIndex(element: MsIndex) : DropIndex(element) {
    override fun produce() {
      coding {
        words(builder, "drop index", ifExists(), element.name.scr, "on ")
        // As for triggers, an index without a known table is emitted as "???" with an explanatory
        // comment instead of a name.
        val text = element.likeTable?.let { currentScopeName(it) }
        if (text == null) {
          builder.append("???", eoln = true, comment = "table is unknown")
        }
        else {
          builder.append(text, eoln = true)
        }
      }
    }
  }

  /**
   * Shared by keys, foreign keys, checks and default constraints, which are all removed with an
   * alter table drop constraint statement.
   */
  private inner class MsDropConstraint(element: MsConstraint) : DropProducer<MsConstraint>(element) {
    override fun produce() {
      coding {
        alterTable(element.likeTable)
        builder.phrase(" drop constraint", ifExists(), element.name.scr)
      }
    }
  }

  private inner class MsDropDatabase(element: MsDatabase) : DropDatabase(element) {
    override fun produce() {
      coding(databaseDropAction())
    }
  }

  override fun createDropProducer(element: BasicElement): DropProducer<*> {
    // This check runs before any type test, so a member of a table type, such as its column, gets
    // DropUnknown rather than a table-column producer.
    if (element.parent?.kind == ObjectKind.TABLE_TYPE) return DropUnknown(element)
    return when {
      element is MsCustomType -> MsDropCustomType(element)
      // The cast assumes each of these four element types is an MsConstraint.
      element is MsKey || element is MsForeignKey || element is MsCheck || element is MsDefaultConstraint ->
        MsDropConstraint(element as MsConstraint)
      element is MsTableColumn -> MsDropTableColumn(element)
      element is MsView -> MsDropView(element)
      element is MsTrigger -> MsDropTrigger(element)
      element is MsRoutine -> MsDropRoutine(element)
      element is MsSchema -> MsDropSchema(element)
      element is MsTable -> MsDropTable(element)
      element is MsSynonym -> MsDropSynonym(element)
      element is MsIndex -> MsDropIndex(element)
      element is MsSequence -> MsDropSequence(element)
      element is MsDatabase -> MsDropDatabase(element)
      else -> {
        // Elements of any other type fall back to the base generator's choice of producer.
        super.createDropProducer(element)
      }
    }
  }

  companion object {
    /**
     * These kinds can be dropped whatever their context; COLUMN, INDEX, KEY, CHECK and DEFAULT are
     * decided by context in canDrop instead.
     */
    private val SUPPORTED = setOf(
      ObjectKind.DATABASE,
      ObjectKind.ROUTINE,
      ObjectKind.SCHEMA,
      ObjectKind.SEQUENCE,
      ObjectKind.SYNONYM,
      ObjectKind.TABLE,
      ObjectKind.TRIGGER,
      ObjectKind.ALIAS_TYPE,
      ObjectKind.TABLE_TYPE,
      ObjectKind.VIEW,
      ObjectKind.FOREIGN_KEY)

    /**
     * Only the first kind in context is consulted, and an empty context counts as TABLE.
     */
    fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
      return when (kind) {
        // A column is droppable only directly in a table: an empty context gives true, while
        // [VIEW, SCHEMA] gives false.
        ObjectKind.COLUMN -> (context.firstOrNull() ?: ObjectKind.TABLE) == ObjectKind.TABLE
        // Indexes, keys, checks and defaults are droppable in any context except a table type:
        // [TABLE_TYPE, SCHEMA] gives false, and an empty context gives true.
        ObjectKind.INDEX -> (context.firstOrNull() ?: ObjectKind.TABLE) != ObjectKind.TABLE_TYPE
        ObjectKind.KEY -> (context.firstOrNull() ?: ObjectKind.TABLE) != ObjectKind.TABLE_TYPE
        ObjectKind.CHECK -> (context.firstOrNull() ?: ObjectKind.TABLE) != ObjectKind.TABLE_TYPE
        ObjectKind.DEFAULT -> (context.firstOrNull() ?: ObjectKind.TABLE) != ObjectKind.TABLE_TYPE
        else -> SUPPORTED.contains(kind)
      }
    }
  }
}
