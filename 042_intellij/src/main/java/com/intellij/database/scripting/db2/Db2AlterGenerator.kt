/*
 * Produces DB2-specific ALTER script steps. The generator picks a producer for each altered
 * element by its kind, and each producer overrides only the steps where DB2 output differs,
 * leaving the rest to the base classes. Table and index renames are written directly as RENAME
 * statements. Schema renames and column type, nullability and default changes are handed to action
 * helpers. A column whose type or nullability changed also gets a reorg step after the base
 * output.
 */
package com.intellij.database.scripting.db2

import com.intellij.database.model.db2.Db2Index
import com.intellij.database.model.db2.Db2Schema
import com.intellij.database.model.db2.Db2Table
import com.intellij.database.model.db2.Db2TableColumn
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.Operation
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext

class Db2AlterGenerator(context: ScriptingContext, task: ScriptingAlterTask, override val creator: Db2CreatingGenerator, override val dropper: Db2DropGenerator) : BaseAlterGenerator(context, task) {
  /**
   * Chooses the producer by the runtime type of the source element; any other kind falls through
   * to the base generator, whose result may be null.
   */
  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*>? = when (val element = elements.sourceElement) {
    is Db2Table -> Db2AlterTable(elements.cast(element))
    is Db2TableColumn -> Db2AlterTableColumn(elements.cast(element))
    is Db2Index -> Db2AlterIndex(elements.cast(element))
    is Db2Schema -> Db2AlterSchema(elements.cast(element))
    else -> super.createAlterProducer(elements)
  }

  internal inner class Db2AlterTable(elements: ElementAlteration<out Db2Table>) : AlterTable<Db2Table>(elements) {
    override fun produceRename() {
      coding {
        builder.words("rename table", currentScopeName(element, fromName()), "to ")
        val name = toName()
        val text = name?.let { getScr(it) }
        // When toName() yields null, a "???" placeholder with a comment is emitted, so the
        // statement is still finished on its line.
        if (text == null) builder.append("???", eoln = true, comment = "unknown table name")
        else builder.append(text, eoln = true)
      }
    }
  }

  internal inner class Db2AlterTableColumn(elements: ElementAlteration<out Db2TableColumn>) : AlterTableColumn<Db2TableColumn>(elements) {
    override fun produce() {
      super.produce()
      // Reorg comes after super.produce(), so it follows whatever the base emits; a change to the
      // default alone adds no reorg.
      if (isAlterType || isAlterNullable) produceReorg()
    }

    fun produceReorg() = coding {
      reorgAction(this@Db2AlterTableColumn)
    }

    override fun produceAlterType() = coding {
      alterTypeAction(this@Db2AlterTableColumn)
    }

    override fun produceAlterNullable() = coding {
      alterNullableAction(this@Db2AlterTableColumn)
    }

    override fun produceAlterDefault() = coding {
      alterDefaultAction(this@Db2AlterTableColumn)
    }
  }

  internal inner class Db2AlterIndex(elements: ElementAlteration<out Db2Index>) : AlterIndex<Db2Index>(elements) {
    /**
     * A pure rename, with no column or type change, registers only this producer under root; any
     * other change takes the base registration path.
     */
    override fun register(root: Operation) = if (isAnyRename() && !isAlterColumns && !isAlterType) registerThis(root) else super.register(root)

    override fun produceRename() {
      coding {
        builder.words("rename index", currentScopeName(element, fromName()), "to ")
        var text = toName()
        text = text?.let { getScr(it) }
        // Same placeholder fallback as the table rename when the target name is missing.
        if (text == null) builder.append("???", eoln = true, comment = "unknown table name")
        else builder.append(text, eoln = true)
      }
    }
  }

  internal inner class Db2AlterSchema(elements: ElementAlteration<out Db2Schema>) : AlterSchema<Db2Schema>(elements) {
    override fun produceRename() {
      coding {
        renameSchemaAction(this@Db2AlterSchema)
      }
    }
  }
}
