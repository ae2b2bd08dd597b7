/*
 * Builds MySQL ALTER scripts from an element alteration by choosing a producer based on the source
 * element's type: schemas, tables and table columns get MySQL-specific producers, and everything
 * else falls back to the base generator. Each producer compares the source element with its target
 * and writes statements inside coding blocks, starting with alterTable for the affected table.
 * Table producers append separate engine and collation statements after the base output, and
 * column producers write one change or modify clause that ends with the creator's column
 * specification.
 */
package com.intellij.database.scripting.mysql

import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.mysql.MysqlSchema
import com.intellij.database.model.mysql.MysqlTable
import com.intellij.database.model.mysql.MysqlTableColumn
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.util.BasicPaths

open class MysqlAlterGenerator(
  context: ScriptingContext, task: ScriptingAlterTask,
  override val creator: MysqlCreatingGenerator,
  override val dropper: MysqlDropGenerator,
) : BaseAlterGenerator(context, task) {
  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*>? {
    val element = elements.sourceElement
    return when (element) {
      is MysqlSchema -> MysqlAlterSchema(cast(elements, element))
      is MysqlTable -> MysqlAlterTable(cast(elements, element))
      is MysqlTableColumn -> MysqlAlterTableColumn(cast(elements, element))
      else -> super.createAlterProducer(elements)
    }
  }

  inner class MysqlAlterSchema(elements: ElementAlteration<MysqlSchema>) : AlterSchema<MysqlSchema>(elements) {
    override fun produceRename() {
      coding {
        // MySQL cannot rename a schema, so a SQL comment naming the schema is written instead of a
        // statement.
        builder.phrase("-- MySQL doesn't support schema rename ${BasicPaths.of(element).displayName} :(")
      }
    }
  }

  inner class MysqlAlterTable(elements: ElementAlteration<MysqlTable>) : AlterTable<MysqlTable>(elements) {
    /**
     * Both flags are fixed at construction by comparing source against target; for example,
     * engines InnoDB and MyISAM make isAlterEngine true, which adds an engine statement.
     */
    val isAlterEngine = getEffectiveEngine(element) != getEffectiveEngine(to)
    val isAlterCollation = getEffectiveCollation(element) != getEffectiveCollation(to)

    override fun isEmpty(): Boolean {
      return super.isEmpty() && !isAlterCollation && !isAlterEngine
    }

    override fun produce() {
      super.produce()
      if (isAlterEngine) produceAlterEngine()
      if (isAlterCollation) produceAlterCollation()
    }

    private fun produceAlterEngine() {
      coding {
        alterTable(element)
        builder.phrase("engine", getEffectiveEngine(to))
      }
    }

    private fun produceAlterCollation() {
      coding {
        alterTable(element)
        builder.phrase("collate", getEffectiveCollation(to))
      }
    }

    override fun produceAlterComment() {
      coding {
        alterTable(element)
        // Single quotes are doubled so the comment stays one string literal, e.g. it's becomes
        // 'it''s', and a null comment becomes ''.
        builder.phrase("comment", "'${(to.comment ?: "").replace("'", "''")}'")
      }
    }

    fun getEffectiveEngine(table: MysqlTable): String? {
      return table.engine
    }

    // a table without its own collation inherits the schema's one
    fun getEffectiveCollation(table: MysqlTable): String? {
      return table.collation ?: table.schema?.collation
    }
  }

  inner class MysqlAlterTableColumn(elements: ElementAlteration<MysqlTableColumn>) : AlterTableColumn<MysqlTableColumn>(elements) {
    val isAlterOther = element.isAutoInc != to.isAutoInc || element.columnKind != to.columnKind || element.collation != to.collation
                       || element.onUpdate != to.onUpdate

    override fun isEmpty(): Boolean {
      return super.isEmpty() && !isAlterOther
    }

    override fun produce() {
      coding {
        // change is used for renames because it carries both the old and new column names; modify
        // carries only the current name, so the new name is left null.
        val alterColumnPhrase = if (isAnyRename()) " change" else " modify"
        val fromColName = fromName()?.let { getScr(it) } ?: "???"
        val toColName = if (isAnyRename()) toName()?.let { getScr(it) } ?: "???" else null
        alterTable(element.likeTable)
        builder.phrase(alterColumnPhrase, fromColName, toColName, creator.makeColumnSpecification(to))
      }
    }
  }
}
