/*
 * Turns Oracle element alterations into ALTER statements: schemas and table columns get
 * Oracle-specific producers, and other elements use the base generator's producer. Column changes
 * emit, in order, a rename, a comment change and a single modify clause for default, type and
 * nullability. Schema renames become alter user ... rename to. Missing names are scripted as ???.
 */
package com.intellij.database.scripting.oracle

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.oracle.OraSchema
import com.intellij.database.model.oracle.OraTableColumn
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext

open class OraAlterGenerator(context: ScriptingContext, task: ScriptingAlterTask,
                             override val creator: OraCreatingGenerator, override val dropper: OraDropGenerator)
  : BaseAlterGenerator(context, task) {

  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*>? {
    val element: BasicElement = elements.sourceElement
    return when {
      element is OraSchema -> OraAlterSchema(cast(elements, element))
      element is OraTableColumn -> OraAlterTableColumn(cast(elements, element))
      else -> super.createAlterProducer(elements)
    }
  }

  private inner class OraAlterTableColumn(elements: ElementAlteration<out OraTableColumn>) : AlterTableColumn<OraTableColumn>(elements) {
    override fun produce() {
      // The rename must come first because the modify clause below addresses the column by its new
      // name, toName().
      if (isAnyRename()) produceRename()
      if (isAlterComment) produceAlterComment()
      // Default, type and nullability share one modify clause whose specification the creator
      // builds from the target column.
      if (isAlterDefault || isAlterType || isAlterNullable) produceAlterNDT()
    }

    private fun produceAlterNDT() {
      coding {
        alterTable(element.getLikeTable())
        builder.phrase(" modify", toName()?.let(::getScr) ?: "???", creator.makeColumnSpecification(to))
      }
    }

    override fun produceRename() {
      coding {
        alterTable(element.getLikeTable())
        builder.phrase(" rename column", fromName()?.let(::getScr) ?: "???", "to", toName()?.let(::getScr) ?: "???")
      }
    }
  }

  private inner class OraAlterSchema(elements: ElementAlteration<out OraSchema>)
    : AlterSchema<OraSchema>(elements) {
    /**
     * Oracle schemas are users, so a schema rename is scripted as alter user.
     */
    override fun produceRename() {
      coding {
        builder.phrase("alter user", fromName()?.let(::getScr) ?: "???", "rename to", toName()?.let(::getScr) ?: "???")
      }
    }
  }
}
