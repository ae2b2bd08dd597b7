/*
 * Builds Postgres ALTER scripts for table and column changes. createAlterProducer picks a producer
 * from the type of the alteration's source element and passes all other types to the base
 * generator. Table changes use the inherited behaviour. The column producer overrides rename,
 * default, nullability, comment and type changes. Each of these emits a single statement inside
 * coding, and every one except the comment change begins with alterTable. A column name that
 * cannot be resolved is written as "???" rather than left out.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.postgresbase.PostgresBaseTable
import com.intellij.database.model.postgresbase.PostgresBaseTableColumn
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext

open class PostgresBaseAlterGenerator(
  context: ScriptingContext,
  task: ScriptingAlterTask,
  override val creator: PostgresBaseCreatingGenerator,
  override val dropper: PostgresBaseDropGenerator
) : BaseAlterGenerator(context, task) {

  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*>? {
    // The source element's type decides the producer, and elements.cast narrows the alteration to
    // that type.
    val element = elements.sourceElement
    when (element) {
      is PostgresBaseTable -> return PgBaseAlterTable(elements.cast(element))
      is PostgresBaseTableColumn -> return PgBaseAlterTableColumn(elements.cast(element))
      else -> return super.createAlterProducer(elements)
    }
  }

  /**
   * Table alterations add nothing to AlterTable; the subclass only fixes the element type.
   */
  private inner class PgBaseAlterTable(elements: ElementAlteration<out PostgresBaseTable>) : AlterTable<PostgresBaseTable>(elements)

  private inner class PgBaseAlterTableColumn(elements: ElementAlteration<out PostgresBaseTableColumn>) : AlterTableColumn<PostgresBaseTableColumn>(elements) {
    override fun produceRename() {
      coding {
        alterTable(element.table)
        // The old name comes from fromName and the new one from toName, so the statement reads
        // rename column old to new.
        builder.phrase(" rename column", fromName()?.let { getScr(it) } ?: "???", "to", toName()?.let { getScr(it) } ?: "???")
      }
    }

    override fun produceAlterDefault() {
      coding {
        alterTable(element.table)
        // no default means the column default is dropped
        val default = to.defaultExpression
        // When a default exists, the expression follows "set default"; when it is null it comes
        // after "drop default".
        builder.phrase(" alter column", toName()?.let { getScr(it) } ?: "???", if (default == null) "drop default" else "set default", default)
      }
    }

    override fun produceAlterNullable() {
      coding {
        alterTable(element.table)
        // The target column's isNotNull flag alone picks between "set not null" and "drop not
        // null".
        builder.phrase(" alter column", toName()?.let { getScr(it) } ?: "???", if (to.isNotNull) "set not null" else "drop not null")
      }
    }

    override fun produceAlterComment() {
      coding {
        val table = element.table
        // Comments use a separate comment on column statement with no alterTable prefix; a missing
        // comment writes the literal null, and a present one goes through getSqlString.
        builder.phrase("comment on column ${currentScopeName(table)}.${toName()?.let { getScr(it) } ?: "???"} is", to.comment?.let { getSqlString(it) } ?: "null")
      }
    }

    override fun produceAlterType() {
      coding {
        alterTable(element.table)
        // The new type is written from the target's data type specification.
        builder.phrase(" alter column", toName()?.let { getScr(it) } ?: "???", "type", to.dataType.specification)
      }
    }
  }
}
