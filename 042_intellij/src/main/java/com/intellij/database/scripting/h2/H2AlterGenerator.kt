/*
 * Writes H2 ALTER statements for table columns and leaves every other element kind to the base
 * alter generator. createAlterProducer picks the column producer only when the source element is
 * an H2TableColumn. That producer's produce writes a rename first, then a comment change. It then
 * writes either one full column redefinition or separate nullability and default statements. The
 * caller supplies the creating and drop generators, which override the base members.
 */
package com.intellij.database.scripting.h2

import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.h2.H2TableColumn
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext

open class H2AlterGenerator(context: ScriptingContext, task: ScriptingAlterTask, override val creator: H2CreatingGenerator, override val dropper: H2DropGenerator) : BaseAlterGenerator(context, task) {
  /**
   * Only the source element's class decides the branch, and cast narrows the alteration to the
   * column type that the is-test already confirmed.
   */
  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*>? {
    val fromElement = elements.sourceElement
    return if (fromElement is H2TableColumn) {
      H2AlterTableColumn(cast(elements, fromElement))
    }
    else super.createAlterProducer(elements)
  }

  private inner class H2AlterTableColumn(elements: ElementAlteration<out H2TableColumn>) : AlterTableColumn<H2TableColumn>(elements) {
    /**
     * Compares old and new auto-increment flags; for example, false on element and true on to
     * makes this true, which forces a full redefinition even when the type is unchanged.
     */
    val isAlterAutoInc: Boolean

    init {
      isAlterAutoInc = element.isAutoInc != to.isAutoInc
    }

    override fun produce() {
      // The rename is written first, and the statements after it address the column by toName(),
      // so they rely on the new name already being in place.
      if (isAnyRename()) {
        produceRename()
      }
      if (isAlterComment) {
        produceAlterComment()
      }
      // a type or auto-increment change redefines the whole column
      if (isAlterType || isAlterAutoInc) {
        // Nullability and the default are restated inside this redefinition, so no separate
        // nullable or default statement is needed.
        produceAlterType()
      }
      else {
        if (isAlterNullable) {
          produceAlterNullable()
        }
        if (isAlterDefault) {
          produceAlterDefault()
        }
      }
    }

    override fun produceRename() {
      coding {
        alterColumn(element, fromName())
        words(builder, "rename to")
        // newName is null when toName() gives null, since let runs only on a non-null name.
        val newName = toName()?.let { getScr(it) }
        if (newName == null) {
          // A placeholder with a comment is written so the rename statement still appears when no
          // target name is known.
          builder.append("???", eoln = true, comment = "unknown column name")
        }
        else {
          builder.append(newName, eoln = true)
        }
      }
    }

    override fun produceAlterType() {
      coding {
        alterColumn(element, toName())
        // The parts are written as type, then default, auto_increment and not null, and each
        // optional part appears only when the target column has it.
        builder.phrase(to.dataType.specification)
        to.defaultExpression?.let { builder.phrase("default", it) }
        if (to.isAutoInc) {
          builder.phrase("auto_increment")
        }
        if (to.isNotNull) {
          builder.phrase("not null")
        }
      }
    }

    override fun produceAlterNullable() {
      coding {
        alterColumn(element, toName())
        // The target's isNotNull alone picks between the two phrases.
        builder.phrase(if (to.isNotNull) "set not null" else "set null")
      }
    }

    override fun produceAlterDefault() {
      coding {
        alterColumn(element, toName())
        val defaultExpression = to.defaultExpression
        // A target column with no default expression drops the old default instead of setting one.
        if (defaultExpression == null) {
          builder.phrase("drop default")
        }
        else {
          builder.phrase("set default", defaultExpression)
        }
      }
    }
  }
}
