/*
 * Produces HSQL drop statements for database model elements. createDropProducer picks a producer
 * by the element's model type. Each producer's produce runs inside coding and either writes an
 * ALTER TABLE clause itself or hands off to a shared drop routine. canDrop is a companion check on
 * object kinds, usable before any producer is built.
 */
package com.intellij.database.scripting.hsql

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.hsql.HsqlDefType
import com.intellij.database.model.hsql.HsqlForeignKey
import com.intellij.database.model.hsql.HsqlIndex
import com.intellij.database.model.hsql.HsqlKey
import com.intellij.database.model.hsql.HsqlRoutine
import com.intellij.database.model.hsql.HsqlSchema
import com.intellij.database.model.hsql.HsqlSequence
import com.intellij.database.model.hsql.HsqlSynonym
import com.intellij.database.model.hsql.HsqlTable
import com.intellij.database.model.hsql.HsqlTableColumn
import com.intellij.database.model.hsql.HsqlTrigger
import com.intellij.database.model.hsql.HsqlView
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

class HsqlDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task) {
  companion object {
    /**
     * Kinds that canDrop accepts outright. COLUMN is listed, but canDrop tests it first and
     * decides it separately, so its entry here is never consulted.
     */
    private val SUPPORTED = setOf(
      ObjectKind.SCHEMA, ObjectKind.TABLE, ObjectKind.VIEW, ObjectKind.ROUTINE, ObjectKind.COLUMN,
      ObjectKind.INDEX, ObjectKind.KEY, ObjectKind.FOREIGN_KEY, ObjectKind.TRIGGER, ObjectKind.SEQUENCE,
      ObjectKind.SYNONYM, ObjectKind.ALIAS_TYPE)

    /**
     * Decides whether a kind can be dropped given its enclosing kinds, and reads only the first
     * element of context. Example: COLUMN with context [VIEW] gives false, COLUMN with an empty
     * context gives true, and TRIGGER gives true whatever the context.
     */
    fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
      return if (kind === ObjectKind.COLUMN) {
        // columns can only be dropped from tables; no context means a table
        val parentKind = context.firstOrNull() ?: ObjectKind.TABLE
        parentKind === ObjectKind.TABLE
      } else SUPPORTED.contains(kind)
    }
  }

  /**
   * Chooses the producer by the element's runtime type; the first matching branch wins, and any
   * unmatched element falls back to the base generator's producer.
   */
  override fun createDropProducer(element: BasicElement): DropProducer<*> {
    return when (element) {
      is HsqlSchema -> HsqlDropSchema(element)
      is HsqlTable -> HsqlDropTable(element)
      is HsqlTableColumn -> HsqlDropTableColumn(element)
      is HsqlKey -> HsqlDropKey(element)
      is HsqlForeignKey -> HsqlDropForeignKey(element)
      is HsqlIndex -> HsqlDropIndex(element)
      is HsqlSequence -> HsqlDropSequence(element)
      is HsqlTrigger -> HsqlDropTrigger(element)
      is HsqlView -> HsqlDropView(element)
      is HsqlRoutine -> HsqlDropRoutine(element)
      is HsqlSynonym -> HsqlDropSynonym(element)
      is HsqlDefType -> HsqlDropDefType(element)
      else -> super.createDropProducer(element)
    }
  }

  /**
   * Producers that need no HSQL-specific syntax just pass themselves to the base generator's
   * matching drop routine inside coding.
   */
  private inner class HsqlDropSchema(element: HsqlSchema) : DropProducer<HsqlSchema>(element) {
    override fun produce() = coding { dropSchemaProduce(this) }
  }

  private inner class HsqlDropTable(element: HsqlTable) : DropProducer<HsqlTable>(element) {
    override fun produce() = coding { dropTableProduce(this) }
  }

  private inner class HsqlDropTableColumn(element: HsqlTableColumn) : DropProducer<HsqlTableColumn>(element) {
    override fun produce() = coding {
      // A column is dropped through ALTER TABLE on its owning table, so that header is written
      // first. The drop column clause follows, with the name as getScr renders it and the
      // restrictCascade suffix.
      alterTable(element.likeTable)
      builder.phrase(" drop column", getScr(element.name), restrictCascade())
    }
  }

  private inner class HsqlDropKey(element: HsqlKey) : DropProducer<HsqlKey>(element) {
    override fun produce() = coding {
      alterTable(element.likeTable)
      // A primary key is dropped without its name or the restrictCascade suffix; every other key
      // is dropped as a named constraint.
      if (element.isPrimary) {
        builder.phrase(" drop primary key")
      }
      else {
        builder.phrase(" drop constraint", getScr(element.name), restrictCascade())
      }
    }
  }

  private inner class HsqlDropForeignKey(element: HsqlForeignKey) : DropProducer<HsqlForeignKey>(element) {
    override fun produce() = coding {
      alterTable(element.likeTable)
      // Foreign keys use the same named-constraint form as non-primary keys.
      builder.phrase(" drop constraint", getScr(element.name), restrictCascade())
    }
  }

  private inner class HsqlDropIndex(element: HsqlIndex) : DropProducer<HsqlIndex>(element) {
    /**
     * Indexes, unlike keys and columns, go through the shared routine rather than an ALTER TABLE
     * clause written here.
     */
    override fun produce() = coding { dropIndexProduce(this) }
  }

  private inner class HsqlDropSequence(element: HsqlSequence) : DropProducer<HsqlSequence>(element) {
    override fun produce() = coding { dropSequenceProduce(this) }
  }

  private inner class HsqlDropTrigger(element: HsqlTrigger) : DropProducer<HsqlTrigger>(element) {
    override fun produce() = coding { dropTriggerProduce(this) }
  }

  private inner class HsqlDropView(element: HsqlView) : DropProducer<HsqlView>(element) {
    override fun produce() = coding { dropViewProduce(this) }
  }

  private inner class HsqlDropRoutine(element: HsqlRoutine) : DropProducer<HsqlRoutine>(element) {
    override fun produce() = coding { dropRoutineProduce(this) }
  }

  private inner class HsqlDropSynonym(element: HsqlSynonym) : DropProducer<HsqlSynonym>(element) {
    override fun produce() = coding { dropSynonymProduce(this) }
  }

  private inner class HsqlDropDefType(element: HsqlDefType) : DropProducer<HsqlDefType>(element) {
    override fun produce() = coding { dropDefTypeProduce(this) }
  }
}
