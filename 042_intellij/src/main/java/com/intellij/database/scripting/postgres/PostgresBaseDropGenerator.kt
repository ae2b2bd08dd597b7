/*
 * Builds DROP statements for PostgreSQL-family model elements. createDropProducer picks a producer
 * by element type, and each producer's produce writes one statement through the shared builder
 * inside coding. Constraint and column drops first open an alter-table statement on their table,
 * then append the drop clause. Every statement's optional "if exists" comes from pgIfExists, and
 * routine drops spell out their argument list through argDesc.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.DasArgument
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.postgresbase.PostgresBaseArgument
import com.intellij.database.model.postgresbase.PostgresBaseConstraint
import com.intellij.database.model.postgresbase.PostgresBaseDatabase
import com.intellij.database.model.postgresbase.PostgresBaseRoutine
import com.intellij.database.model.postgresbase.PostgresBaseSchema
import com.intellij.database.model.postgresbase.PostgresBaseTable
import com.intellij.database.model.postgresbase.PostgresBaseTableColumn
import com.intellij.database.model.postgresbase.PostgresBaseView
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import org.jetbrains.dekaf.Postgres

open class PostgresBaseDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task) {

  companion object {
    /**
     * Kinds accepted by canDrop regardless of context; COLUMN is missing here because it is
     * allowed only conditionally.
     */
    private val SUPPORTED: Set<ObjectKind> = setOf(ObjectKind.DATABASE, ObjectKind.SCHEMA, ObjectKind.TABLE, ObjectKind.VIEW, ObjectKind.ROUTINE,
                                                   ObjectKind.KEY, ObjectKind.FOREIGN_KEY)

    fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
      // A column is droppable when the first context kind is TABLE, or when the context is empty,
      // since a missing first element defaults to TABLE; with context [VIEW] a column falls
      // through and is rejected because COLUMN is not in SUPPORTED.
      if (kind == ObjectKind.COLUMN && (context.firstOrNull() ?: ObjectKind.TABLE) == ObjectKind.TABLE) return true
      if (kind !in SUPPORTED) return false
      return true
    }
  }

  private inner class PostgresBaseDropConstraint(element: PostgresBaseConstraint) : DropProducer<PostgresBaseConstraint>(element) {
    override fun produce() {
      coding {
        // The statement starts as an alter of the owning table, so the drop clause that follows is
        // appended to it.
        alterTable(element.likeTable)
        builder.phrase(" drop constraint", pgIfExists(), getScr(element.name), restrictCascade())
      }
    }
  }

  private inner class PostgresBaseDropTableColumn(element: PostgresBaseTableColumn) : DropTableColumn(element) {
    override fun produce() {
      coding {
        alterTable(element.likeTable)
        builder.phrase(" drop column", pgIfExists(), getScr(element.name), restrictCascade())
      }
    }
  }

  private inner class PostgresBaseDropTable(element: PostgresBaseTable) : DropTable(element) {
    override fun produce() {
      coding {
        builder.phrase("drop table", pgIfExists(), getScr(element.name), restrictCascade())
      }
    }
  }

  private inner class PostgresBaseDropView(element: PostgresBaseView) : DropView(element) {
    override fun produce() {
      coding {
        builder.phrase("drop view", pgIfExists(), getScr(element.name), restrictCascade())
      }
    }
  }

  private inner class PostgresBaseDropDatabase(element: PostgresBaseDatabase) : DropDatabase(element) {
    override fun produce() {
      coding {
        // Unlike the other producers, no restrict/cascade clause is appended for a database.
        builder.phrase("drop database", pgIfExists(), getScr(element.name))
      }
    }
  }

  private inner class PostgresBaseDropSchema(element: PostgresBaseSchema) : DropSchema(element) {
    override fun produce() = coding {
      builder.phrase("drop schema", pgIfExists(), getScr(element.name), restrictCascade())
    }
  }

  private inner class PostgresBaseDropRoutine(element: PostgresBaseRoutine) : DropRoutine(element) {
    override fun produce() {
      coding {
        val routine = element as PostgresBaseRoutine
        // Only PostgresBaseArgument entries are described, joined with ", "; a routine with none
        // gives an empty "()" after its name, and one out argument followed by one plain argument
        // gives "out <type>, <type>".
        val args = routine.arguments.filterIsInstance<PostgresBaseArgument>().joinToString(", ") { argDesc(it) }
        builder.phrase("drop function", pgIfExists(), getScr(routine.name) + "(" + args + ")", restrictCascade())
      }
    }
  }

  /**
   * The first matching branch wins; any element type not listed falls back to the base generator's
   * producer.
   */
  protected override fun createDropProducer(element: BasicElement): DropProducer<*> = when (element) {
    is PostgresBaseConstraint -> PostgresBaseDropConstraint(element)
    is PostgresBaseTableColumn -> PostgresBaseDropTableColumn(element)
    is PostgresBaseRoutine -> PostgresBaseDropRoutine(element)
    is PostgresBaseView -> PostgresBaseDropView(element)
    is PostgresBaseTable -> PostgresBaseDropTable(element)
    is PostgresBaseDatabase -> PostgresBaseDropDatabase(element)
    is PostgresBaseSchema -> PostgresBaseDropSchema(element)
    else -> super.createDropProducer(element)
  }

  internal fun argDesc(arg: PostgresBaseArgument): String {
    val t = script(arg.dataType)
    // Only INOUT and OUT get a prefix; every other direction leaves just the scripted type.
    val dir = when (arg.argumentDirection) {
      DasArgument.Direction.INOUT -> "inout"
      DasArgument.Direction.OUT -> "out"
      else -> null
    }
    return if (dir != null) "$dir $t" else t
  }

  // "if exists" is only emitted for PostgreSQL itself, not for other Postgres-based databases
  internal fun pgIfExists() = if (isPg) ifExists() else null

  /**
   * Read from the context's model on each call rather than cached.
   */
  private val isPg: Boolean get() = context.model.rdbms == Postgres.RDBMS
}
