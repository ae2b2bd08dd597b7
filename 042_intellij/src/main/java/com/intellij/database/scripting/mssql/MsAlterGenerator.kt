/*
 * Turns changes to SQL Server model objects into alter script text. createAlterProducer picks a
 * producer by the runtime type of the source element: database, schema, table or column. Any other
 * element goes to the base generator. Each producer compares the source element with the target
 * `to` and writes statements through coding and builder.phrase. Column changes run in a fixed
 * order (rename, comment, type and nullability, default, identity), and the later statements name
 * the column by its target name.
 */
package com.intellij.database.scripting.mssql

import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.mssql.MsDatabase
import com.intellij.database.model.mssql.MsSchema
import com.intellij.database.model.mssql.MsTable
import com.intellij.database.model.mssql.MsTableColumn
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.util.BasicPaths

open class MsAlterGenerator(
  context: ScriptingContext,
  task: ScriptingAlterTask,
  override val creator: MsCreatingGenerator,
  override val dropper: MsDropGenerator
) : BaseAlterGenerator(context, task) {

  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*>? {
    val from = elements.sourceElement
    // The type check on the source element lets cast narrow the alteration to the matching model
    // type.
    return when (from) {
      is MsDatabase -> MsAlterDatabase(elements.cast(from))
      is MsSchema -> MsAlterSchema(elements.cast(from))
      is MsTable -> MsAlterTable(elements.cast(from))
      is MsTableColumn -> MsAlterTableColumn(elements.cast(from))
      else -> super.createAlterProducer(elements)
    }
  }

  inner class MsAlterTableColumn(elements: ElementAlteration<out MsTableColumn>) : AlterTableColumn<MsTableColumn>(elements) {
    /**
     * isEmpty checks this too, so a change only to sequence identity still counts as a change.
     */
    val isAlterSeqIdentity = element.sequenceIdentity != to.sequenceIdentity

    override fun isEmpty(): Boolean {
      return super.isEmpty() && !isAlterSeqIdentity
    }

    override fun produceRename() {
      coding {
        // sp_rename takes the current qualified name, then the new bare name; 'COLUMN' marks the
        // object kind. A null target name is written as the literal ???.
        val sName = toName()?.let(this@MsAlterGenerator::getScr) ?: "???"
        builder.phrase("exec sp_rename ${element.currentScopeName(fromNameOpt()).getSqlString()}, $sName, 'COLUMN'")
      }
    }

    override fun produce() {
      // Rename comes first, so the statements after it can use the target name from toName().
      if (isAnyRename()) produceRename()

      if (isAlterComment) produceAlterComment()

      // A type change and a nullability change go into one "alter column" statement.
      if (isAlterType || isAlterNullable) produceAlterType()

      if (isAlterDefault) produceAlterDefault()

      if (isAlterSeqIdentity) produceAlterSeqIdentity()
    }

    private fun produceAlterSeqIdentity() {
      coding {
      }
    }

    override fun produceAlterType() {
      coding {
        // The server needs the data type in "alter column", and makes a column whose nullability is
        // left out nullable, so both are always written.
        val at = script(to.dataType)
        val an = if (to.isNotNull) "not null" else "null"
        alterTable(element.likeTable)
        val sName = toName()?.let(this@MsAlterGenerator::getScr) ?: "???"
        builder.phrase(" alter column", sName, at, an)
      }
    }

    override fun produceAlterDefault() {
      // An old default is dropped first, as a column holds one default at most; a non-null target
      // default is then added.
      if (element.defaultExpression != null) produceDropDefault()
      if (to.defaultExpression != null) produceAddDefault()
    }

    private fun produceAddDefault() {
      coding {
        alterTable(element.likeTable)
        val sName = toName()?.let(this@MsAlterGenerator::getScr) ?: "???"
        builder.phrase(" add default", to.defaultExpression!!.getSqlString(), "for", sName)
      }
    }

    private fun produceDropDefault() {

        coding {
          alterTable(element.likeTable)
          // The constraint name is built from the prefix and the target column name, not read from
          // the model.
          builder.phrase(" drop constraint", getScr("default_for_" + toName()))
        }

    }

  }

  inner class MsAlterTable(elements: ElementAlteration<out MsTable>) : AlterTable<MsTable>(elements) {
    override fun produceRename() {
      coding {
        val sName = toName()?.let(this@MsAlterGenerator::getScr) ?: "???"
        // Same sp_rename form as for columns, but with no object-kind argument.
        builder.phrase("exec sp_rename ${element.currentScopeName(fromNameOpt()).getSqlString()},", sName)
      }
    }
  }

  inner class MsAlterSchema(elements: ElementAlteration<out MsSchema>) : AlterSchema<MsSchema>(elements) {
    override fun produceRename() {
      coding {
        val fromName = BasicPaths.of(element)
        // No rename statement is produced for schemas; only a SQL comment naming the schema goes
        // into the script.
        builder.phrase("-- SqlServer doesn't support schema rename ${fromName.displayName} :(")
      }
    }
  }

  inner class MsAlterDatabase(elements: ElementAlteration<out MsDatabase>) : AlterDatabase<MsDatabase>(elements) {
    override fun produceRename() {
      coding {
        val sName = toName()?.let(this@MsAlterGenerator::getScr) ?: "???"
        // The old name comes from the current scope, and the new name follows "modify name =".
        builder.phrase("alter database", element.currentScopeName(fromNameOpt()), "modify name =", sName)
      }
    }
  }
}
