/*
 * Builds Exasol ALTER script text for model changes on top of the base alter generator. Column
 * alterations get their own producer, and all other alterations are left to the base class.
 * Renames of other objects go through genericRename, which gets a keyword from getKindName and
 * writes an error comment when there is none.
 */
package com.intellij.database.scripting.exasol

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.exasol.ExasolTableColumn
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext

open class ExasolAlterGenerator(context: ScriptingContext,
                         task: ScriptingAlterTask,
                         override val creator: ExasolCreatingGenerator,
                         override val dropper: ExasolDropGenerator) : BaseAlterGenerator(context, task) {
  /**
   * Only a source element that is an Exasol table column takes the column producer; every other
   * case is decided by super.
   */
  override fun createAlterProducer(alter: ElementAlteration<*>): AlterProducer<*>? {
    val element = alter.sourceElement
    if (element is ExasolTableColumn) return ExasolAlterTableColumn(cast(alter, element))
    return super.createAlterProducer(alter)
  }

  /**
   * Kinds not listed here get null, which genericRename reports as an unsupported rename.
   */
  override fun getKindName(kind: ObjectKind): String? {
    return if (kind == ObjectKind.SCHEMA || kind == ObjectKind.TABLE || kind == ObjectKind.VIEW || kind == ObjectKind.SCRIPT
               || kind == ObjectKind.USER || kind == ObjectKind.ROLE || kind == ObjectKind.CONNECTION || kind == ObjectKind.COLUMN) {
      kind.code()
    }
    else {
      // routines are referred to as 'function'
      if (kind == ObjectKind.ROUTINE) "function"
      else null
    }
  }

  override fun <T : BasicElement> genericRename(producer: AlterProducer<T>): Unit = with(producer) {
    coding {
      val kindName = getKindName(element.kind)
      // With no keyword, the script gets an error comment instead of a rename statement.
      if (kindName == null) builder.appendErrorComment("rename of " + element.kind + " not supported")
      else {
        // A missing target name prints "???" rather than failing.
        builder.phrase("rename", kindName,
                       currentScopeName(element, fromNameOpt()),
                       "to", toName()?.let { getScr(it) } ?: "???")
      }
    }
  }

  private inner class ExasolAlterTableColumn(alter: ElementAlteration<out ExasolTableColumn>) : AlterTableColumn<ExasolTableColumn>(alter) {
    override fun produce() {
      // Rename comes first, so the later modify step, which names the column by toName, refers to
      // the renamed column.
      if (isAnyRename()) produceRename()
      if (isAlterComment) produceAlterComment()
      if (isAlterDefault || isAlterType || isAlterNullable) produceAlterNDT()
    }

    /**
     * Generate column modification script for a specified alteration.
     */
    private fun produceAlterNDT() {
      // Default, type and nullability changes share one modify statement whose column
      // specification the creator builds from the target column.
      coding {
        alterTable(element.likeTable)
        builder.phrase(" modify", toName()?.let { getScr(it) } ?: "???",
                       creator.makeColumnSpecification(to as BasicLikeColumn))
      }
    }

    override fun produceRename() {
      coding {
        alterTable(element.likeTable)
        // Either name prints as "???" when absent.
        builder.phrase(" rename column", fromName()?.let { getScr(it) } ?: "???", "to", toName()?.let { getScr(it) } ?: "???")
      }
    }
  }
}
