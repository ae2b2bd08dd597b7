/*
 * Turns model alterations of Sybase databases, table columns and indexes into alter-script text,
 * and leaves every other element kind to the base generator. createAlterProducer picks a producer
 * by the source element's type, and each producer writes its statements through coding and
 * builder.phrase. Column renames go through genericRename, which emits an sp_rename call, while a
 * database rename is written only as an SQL comment. Column changes are emitted in a fixed order:
 * rename, comment, type and nullability, then default.
 */
package com.intellij.database.scripting.sybase

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.sybase.SybaseDatabase
import com.intellij.database.model.sybase.SybaseIndex
import com.intellij.database.model.sybase.SybaseTableColumn
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.Operation
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext

class SybaseAlterGenerator(context: ScriptingContext, task: ScriptingAlterTask, override val creator: SybaseCreatingGenerator, override val dropper: SybaseDropGenerator) : BaseAlterGenerator(context, task) {
  override fun createAlterProducer(elements: ElementAlteration<out BasicElement>): AlterProducer<*>? {
    val element = elements.sourceElement
    when (element) {
      is SybaseDatabase -> return SybaseAlterDatabase(elements.cast(element))
      is SybaseTableColumn -> return SybaseAlterTableColumn(elements.cast(element))
      is SybaseIndex -> return SybaseAlterIndex(elements.cast(element))
      else -> return super.createAlterProducer(elements)
    }
  }

  /**
   * Builds "exec sp_rename <old scoped name>, <new name>" and adds a third argument with the
   * quoted kind name only for columns and indexes. A missing target name prints "???", so the
   * statement still renders.
   */
  override fun <T : BasicElement> genericRename(producer: AlterProducer<T>): Unit = with(producer) {
    val kind = element.kind
    val last = if (kind == ObjectKind.COLUMN || kind == ObjectKind.INDEX) ", " + getSqlString(element.kind.name()) else ""
    coding {
      builder.phrase("exec sp_rename " + getSqlString(currentScopeName(element, fromNameOpt()))
             + ", " + (toName()?.let { getScr(it) } ?: "???") + last)
    }
  }

  /**
   * Maps model kinds to the word used in scripts. Keys, foreign keys and checks all become
   * "constraint", a database becomes "catalog", and any unlisted kind gives null.
   */
  override fun getKindName(kind: ObjectKind): String? {
    return when (kind) {
      ObjectKind.ALIAS_TYPE -> "type"
      ObjectKind.DATABASE -> "catalog"
      ObjectKind.FOREIGN_KEY, ObjectKind.KEY, ObjectKind.CHECK -> "constraint"
      ObjectKind.SCHEMA, ObjectKind.INDEX, ObjectKind.ROUTINE, ObjectKind.COLUMN, ObjectKind.TABLE -> kind.code()
      else -> null
    }
  }


  inner class SybaseAlterDatabase(elements: ElementAlteration<out SybaseDatabase>) : AlterDatabase<SybaseDatabase>(elements) {
    override fun produceRename() {
      val dbName = fromName()?.let { getScr(it) } ?: "???"
      val toName = toName()?.let { getScr(it) } ?: "???"
      coding {
        // The rename goes out only as a comment line, so running the script leaves the database
        // name unchanged.
        builder.phrase("-- alter $dbName rename to $toName")
      }
    }
  }

  private inner class SybaseAlterIndex(elements: ElementAlteration<out SybaseIndex>)
    : AlterIndex<SybaseIndex>(elements) {
    override fun register(root: Operation): Operation? {
      // An index that is only renamed, with no column or type change, registers just itself. Any
      // other change falls back to the base registration.
      return if (isAnyRename() && !isAlterColumns && !isAlterType) registerThis(root) else super.register(root)
    }
  }

  inner class SybaseAlterTableColumn(elements: ElementAlteration<out SybaseTableColumn>)
    : AlterTableColumn<SybaseTableColumn>(elements) {
    override fun produceRename() {
      genericRename(this)
    }

    override fun produce() {
      // The rename comes first, so the statements after it refer to the column by toName().
      if (isAnyRename()) produceRename()
      if (isAlterComment) produceAlterComment()
      // Type and nullability changes share one "modify" statement, which carries "not null" or
      // "null" to match the target column.
      if (isAlterType || isAlterNullable) produceAlterType()
      if (isAlterDefault) produceAlterDefault()
    }

    override fun produceAlterType() {
      coding {
        // The modify clause always states nullability, taken from the target column, even when
        // only the type changed.
        val nn = if (to.isNotNull) "not null" else "null"
        alterTable(element.likeTable)
        builder.phrase(" modify", toName()?.let { getScr(it) } ?: "???", script(to.dataType), nn)
      }
    }

    override fun produceAlterDefault() {
      // alterGeneric receives both the add and the drop producer. The add side needs
      // to.defaultExpression to be non-null.
      coding { alterGeneric(this@SybaseAlterTableColumn, ::produceAddDefault, ::produceDropDefault) }
    }

    private fun produceAddDefault() { //alter table {table} add default {expression} for {column}
      coding {
        alterTable(element.likeTable)
        builder.phrase(" add default", getSqlString(to.defaultExpression!!), "for", toName()?.let { getScr(it) } ?: "???")
      }
    }

    private fun produceDropDefault() { //alter table {table} drop constraint default_for_{column}
      coding {
        alterTable(element.likeTable)
        // The constraint name is built from the new column name, so a column named price gives
        // default_for_price.
        builder.phrase(" drop constraint", getScr("default_for_" + toName()))
      }
    }
  }
}
