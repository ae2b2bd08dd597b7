/*
 * Generates HSQL ALTER scripts. Alterations whose source element is a table column go to an inner
 * producer that writes ALTER COLUMN statements, and every other element falls back to the base
 * generator. The caller supplies the creating and drop generators rather than this class building
 * them. getKindName maps object kinds to HSQL kind names and returns null for kinds it does not
 * list.
 */
package com.intellij.database.scripting.hsql

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.hsql.HsqlTableColumn
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext

open class HsqlAlterGenerator(context: ScriptingContext,
                              task: ScriptingAlterTask,
                              override val creator: HsqlCreatingGenerator,
                              override val dropper: HsqlDropGenerator) :
  BaseAlterGenerator(context, task) {

  /**
   * The source element chooses the producer. Once it matches as a column, elements.cast narrows
   * the alteration to that column type.
   */
  override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*>? = when (val it = elements.sourceElement) {
    is HsqlTableColumn -> HsqlAlterTableColumn(elements.cast(it))
    else -> super.createAlterProducer(elements)
  }

  /**
   * Foreign keys, keys and checks all become "constraint". The five kinds using code() keep their
   * own code, and any unlisted kind yields null.
   */
  override fun getKindName(kind: ObjectKind) : String? {
    return when {
      kind == ObjectKind.ALIAS_TYPE -> "type"
      kind == ObjectKind.DATABASE -> "catalog"
      kind == ObjectKind.FOREIGN_KEY -> "constraint"
      kind == ObjectKind.KEY -> "constraint"
      kind == ObjectKind.CHECK -> "constraint"
      kind == ObjectKind.SCHEMA -> kind.code()
      kind == ObjectKind.INDEX -> kind.code()
      kind == ObjectKind.ROUTINE -> kind.code()
      kind == ObjectKind.COLUMN -> kind.code()
      kind == ObjectKind.TABLE -> kind.code()
      else -> null
    }
  }

  inner class HsqlAlterTableColumn(elements: ElementAlteration<out HsqlTableColumn>) : AlterTableColumn<HsqlTableColumn>(elements) {

    override fun produceRename() {
      coding {
        alterColumn(element, fromName())
        words(builder, " rename to ")
        // If toName() is null or getScr returns null, a ??? placeholder with a comment is written
        // instead, so the statement still ends its line.
        val text = toName()?.let { getScr(it) }
        if (text == null) builder.append("???", eoln = true, comment = "unknown column name")
        else builder.append(text, eoln = true)
      }
    }

    override fun produceAlterType() {
      coding {
        alterColumn(element, toName())
        words(builder, " " + element.dataType.specification)
      }
    }

    // doesn't support DROP NOT NULL
    override fun produceAlterNullable() {
      coding {
        val toNull = toNull()

        alterColumn(element, toName())
        words(builder, if (toNull) " set null" else " set not null")
      }
    }

    // doesn't support DROP DEFAULT
    override fun produceAlterDefault() {
      coding {
        alterColumn(element, toName())
        // When element.default is null, the clause is written as "set default null".
        words(builder, " set default " + (element.default ?: "null"))
      }
    }
  }
}
