/*
 * Builds Derby ALTER script text for model changes by picking a producer based on the changed
 * element's runtime kind; any other kind goes to the base generator. Table, column and index
 * producers write Derby's "rename ... to" statements themselves. Column type, nullability and
 * default changes, and schema renames, call helper routines inside coding blocks. Generic renames
 * and comment changes write only an error comment, never a statement.
 */
package com.intellij.database.scripting.derby

import com.intellij.database.model.DataType
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.derby.DerbyIndex
import com.intellij.database.model.derby.DerbySchema
import com.intellij.database.model.derby.DerbyTable
import com.intellij.database.model.derby.DerbyTableColumn
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.Operation
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext

open class DerbyAlterGenerator(
  context: ScriptingContext,
  task: ScriptingAlterTask,
  override val creator: DerbyCreatingGenerator,
  override val dropper: DerbyDropGenerator
) : BaseAlterGenerator(context, task) {

  /**
   * The cast narrows the alteration to the matched kind before it is wrapped, so each producer
   * gets a typed element.
   */
  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*>? {
    val element = elements.sourceElement
    return when (element) {
      is DerbyTable -> DerbyAlterTable(elements.cast<DerbyTable>(element))
      is DerbyTableColumn -> DerbyAlterTableColumn(elements.cast<DerbyTableColumn>(element))
      is DerbyIndex -> DerbyAlterIndex(elements.cast<DerbyIndex>(element))
      is DerbySchema -> DerbyAlterSchema(elements.cast<DerbySchema>(element))
      else -> super.createAlterProducer(elements)
    }
  }

  /**
   * Used as the rename fallback: instead of DDL, the script gets an error comment that names the
   * element kind code.
   */
  override fun <T : BasicElement> genericRename(producer: AlterProducer<T>): Unit = with(producer) {
    coding {
      builder.appendErrorComment("Derby doesn't support rename of ${element.kind.code()} :(")
    }
  }

  override fun <T : BasicElement> genericAlterComment(producer: AlterProducer<T>): Unit = with(producer) {
    coding {
      builder.appendErrorComment("Derby doesn't support comments :(")
    }
  }

  inner class DerbyAlterTable(elements: ElementAlteration<out DerbyTable>) : AlterTable<DerbyTable>(elements) {
    override fun produceRename() {
      coding {
        // The old name is qualified through currentScopeName, and the new name is appended on the
        // same line right after "to ".
        builder.words("rename table", element.currentScopeName(fromName()), "to ")
        val text = toName()?.scr
        // If the target name is unknown, "???" is written with a comment, so the statement stays
        // in the script but is visibly incomplete.
        if (text == null) builder.append("???", eoln = true, comment = "unknown table name")
        else builder.append(text, eoln = true)
      }
    }
  }

  inner class DerbyAlterTableColumn(elements: ElementAlteration<out DerbyTableColumn>) : AlterTableColumn<DerbyTableColumn>(elements) {

    override fun produceRename() {
      coding {
        builder.words(
          "rename column",
          element.currentScopeName(fromName()),
          "to "
        )
        // Same rule as for tables: a missing new name produces a placeholder, not an omitted
        // statement.
        val text = toName()?.scr
        if (text == null) builder.append("???", eoln = true, comment = "unknown column name")
        else builder.append(text, eoln = true)
      }
    }

    override fun produceAlterType() {
      // Only a varchar-to-varchar change is handled specially. For example, varchar(20) to
      // varchar(10) goes to alterTypeShorter, varchar(10) to varchar(10) or to varchar(30) goes to
      // alterTypeLonger, and integer to varchar goes to alterTypeNotVarchar.
      if (!element.dataType.isVarchar() || !to.dataType.isVarchar()) {
        coding { alterTypeNotVarchar() }
      }
      else if (to.dataType.length < element.dataType.length) {
        coding { alterTypeShorter() }
      }
      else {
        coding { alterTypeLonger() }
      }
    }

    /**
     * Compares the type name case-insensitively, so "VARCHAR" matches; length is not checked here.
     */
    private fun DataType.isVarchar() = typeName.equals("varchar", ignoreCase = true)

    override fun produceAlterNullable() {
      coding { alterNullable() }
    }

    override fun produceAlterDefault() {
      coding { alterDefault() }
    }
  }

  inner class DerbyAlterIndex(elements: ElementAlteration<out DerbyIndex>) : AlterIndex<DerbyIndex>(elements) {

    /**
     * An index change that is a rename with no column or type change registers this producer
     * directly, so the rename statement is emitted; every other index change uses the base
     * registration.
     */
    override fun register(root: Operation): Operation? =
      if (isAnyRename() && !isAlterColumns && !isAlterType) registerThis(root)
      else super.register(root)

    override fun produceRename() {
      coding {
        builder.words("rename index",
          element.currentScopeName(fromName()),
          "to "
        )
        val text = toName()?.scr
        if (text == null) builder.append("???", eoln = true, comment = "unknown index name")
        else builder.append(text, eoln = true)
      }
    }
  }

  /**
   * Schema renames are delegated entirely to renameSchema inside a coding block.
   */
  inner class DerbyAlterSchema(elements: ElementAlteration<out DerbySchema>) : AlterSchema<DerbySchema>(elements) {
    override fun produceRename() {
      coding { renameSchema() }
    }
  }
}
