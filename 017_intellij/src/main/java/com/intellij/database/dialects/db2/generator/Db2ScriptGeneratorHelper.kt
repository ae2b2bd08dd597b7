/*
 * Picks the DB2-specific script producer for each model element by its runtime type, for create,
 * drop, alter and truncate scripts, and hands any type it does not match to the base helper. The
 * base ScriptGeneratorHelper decides when these factory methods run; this object only chooses
 * which producer class wraps the element together with the scripting context. It also makes
 * constraints qualified by their likeTable, returns the single DB2 naming service, and offers a
 * fixed option set for truncate tasks. It declares no fields of its own, so every caller shares
 * the same behavior.
 */
package com.intellij.database.dialects.db2.generator

import com.intellij.database.Dbms
import com.intellij.database.dialects.base.generator.ScriptGeneratorHelper
import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.producers.AlterProducer
import com.intellij.database.dialects.base.generator.producers.CreateProducer
import com.intellij.database.dialects.base.generator.producers.DropProducer
import com.intellij.database.dialects.base.generator.producers.TruncateProducer
import com.intellij.database.dialects.base.generator.producers.cast
import com.intellij.database.dialects.db2.generator.producers.Db2AlterArgument
import com.intellij.database.dialects.db2.generator.producers.Db2AlterCheck
import com.intellij.database.dialects.db2.generator.producers.Db2AlterDefType
import com.intellij.database.dialects.db2.generator.producers.Db2AlterForeignKey
import com.intellij.database.dialects.db2.generator.producers.Db2AlterIndex
import com.intellij.database.dialects.db2.generator.producers.Db2AlterKey
import com.intellij.database.dialects.db2.generator.producers.Db2AlterRoutine
import com.intellij.database.dialects.db2.generator.producers.Db2AlterSchema
import com.intellij.database.dialects.db2.generator.producers.Db2AlterSynonym
import com.intellij.database.dialects.db2.generator.producers.Db2AlterTable
import com.intellij.database.dialects.db2.generator.producers.Db2AlterTableColumn
import com.intellij.database.dialects.db2.generator.producers.Db2AlterTrigger
import com.intellij.database.dialects.db2.generator.producers.Db2AlterView
import com.intellij.database.dialects.db2.generator.producers.Db2AlterViewColumn
import com.intellij.database.dialects.db2.generator.producers.Db2CreateCheck
import com.intellij.database.dialects.db2.generator.producers.Db2CreateDefType
import com.intellij.database.dialects.db2.generator.producers.Db2CreateForeignKey
import com.intellij.database.dialects.db2.generator.producers.Db2CreateIndex
import com.intellij.database.dialects.db2.generator.producers.Db2CreateKey
import com.intellij.database.dialects.db2.generator.producers.Db2CreateRoutine
import com.intellij.database.dialects.db2.generator.producers.Db2CreateSchema
import com.intellij.database.dialects.db2.generator.producers.Db2CreateSynonym
import com.intellij.database.dialects.db2.generator.producers.Db2CreateTable
import com.intellij.database.dialects.db2.generator.producers.Db2CreateTableColumn
import com.intellij.database.dialects.db2.generator.producers.Db2CreateTrigger
import com.intellij.database.dialects.db2.generator.producers.Db2CreateView
import com.intellij.database.dialects.db2.generator.producers.Db2CreateViewColumn
import com.intellij.database.dialects.db2.generator.producers.Db2DropCheck
import com.intellij.database.dialects.db2.generator.producers.Db2DropDefType
import com.intellij.database.dialects.db2.generator.producers.Db2DropForeignKey
import com.intellij.database.dialects.db2.generator.producers.Db2DropIndex
import com.intellij.database.dialects.db2.generator.producers.Db2DropKey
import com.intellij.database.dialects.db2.generator.producers.Db2DropRoutine
import com.intellij.database.dialects.db2.generator.producers.Db2DropSchema
import com.intellij.database.dialects.db2.generator.producers.Db2DropSynonym
import com.intellij.database.dialects.db2.generator.producers.Db2DropTable
import com.intellij.database.dialects.db2.generator.producers.Db2DropTableColumn
import com.intellij.database.dialects.db2.generator.producers.Db2DropTrigger
import com.intellij.database.dialects.db2.generator.producers.Db2DropView
import com.intellij.database.dialects.db2.generator.producers.Db2TruncateTable
import com.intellij.database.dialects.db2.model.Db2Argument
import com.intellij.database.dialects.db2.model.Db2Check
import com.intellij.database.dialects.db2.model.Db2Constraint
import com.intellij.database.dialects.db2.model.Db2DefType
import com.intellij.database.dialects.db2.model.Db2ForeignKey
import com.intellij.database.dialects.db2.model.Db2Index
import com.intellij.database.dialects.db2.model.Db2Key
import com.intellij.database.dialects.db2.model.Db2Routine
import com.intellij.database.dialects.db2.model.Db2Schema
import com.intellij.database.dialects.db2.model.Db2Synonym
import com.intellij.database.dialects.db2.model.Db2Table
import com.intellij.database.dialects.db2.model.Db2TableColumn
import com.intellij.database.dialects.db2.model.Db2Trigger
import com.intellij.database.dialects.db2.model.Db2View
import com.intellij.database.dialects.db2.model.Db2ViewColumn
import com.intellij.database.model.ElementAlteration
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.script.generator.ScriptCategory
import com.intellij.database.script.generator.ScriptingOption
import com.intellij.database.script.generator.ScriptingOptionStatic
import com.intellij.database.script.generator.ScriptingTask

object Db2ScriptGeneratorHelper : ScriptGeneratorHelper(Dbms.DB2) {
  /**
   * Any Db2Constraint is qualified by its likeTable rather than by whatever the base helper would
   * return. Every other element gets the base result, which may be null.
   */
  override fun qualifier(element: BasicElement): BasicElement? {
    return when(element) {
      is Db2Constraint -> element.likeTable
      else -> super.qualifier(element)
    }
  }

  /**
   * Kotlin's when takes the first branch whose type check succeeds. If a model class matched more
   * than one of these types, moving a branch would change which producer it gets. Any type not
   * listed here, such as Db2Argument, falls through to the base helper's create producer.
   */
  override fun createProducer(context: ScriptingContext, element: BasicElement): CreateProducer<*> {
    return when (element) {
      is Db2Synonym -> Db2CreateSynonym(context, element)
      is Db2DefType -> Db2CreateDefType(context, element)
      is Db2Routine -> Db2CreateRoutine(context, element)
      is Db2Schema -> Db2CreateSchema(context, element)
      is Db2View -> Db2CreateView(context, element)
      is Db2Table -> Db2CreateTable(context, element)
      is Db2Index -> Db2CreateIndex(context, element)
      is Db2Key -> Db2CreateKey(context, element)
      is Db2ForeignKey -> Db2CreateForeignKey(context, element)
      is Db2Check -> Db2CreateCheck(context, element)
      is Db2Trigger -> Db2CreateTrigger(context, element)
      is Db2TableColumn -> Db2CreateTableColumn(context, element)
      is Db2ViewColumn -> Db2CreateViewColumn(context, element)
      else -> super.createProducer(context, element)
    }
  }

  /**
   * Same dispatch for drop scripts. Db2ViewColumn and Db2Argument have no branch here, so they go
   * to super.createDropProducer, unlike in the create and alter methods.
   */
  override fun createDropProducer(context: ScriptingContext, element: BasicElement): DropProducer<*> {
    return when (element) {
      is Db2Schema -> Db2DropSchema(context, element)
      is Db2Table -> Db2DropTable(context, element)
      is Db2TableColumn -> Db2DropTableColumn(context, element)
      is Db2Key -> Db2DropKey(context, element)
      is Db2ForeignKey -> Db2DropForeignKey(context, element)
      is Db2Check -> Db2DropCheck(context, element)
      is Db2Index -> Db2DropIndex(context, element)
      is Db2Trigger -> Db2DropTrigger(context, element)
      is Db2View -> Db2DropView(context, element)
      is Db2Synonym -> Db2DropSynonym(context, element)
      is Db2DefType -> Db2DropDefType(context, element)
      is Db2Routine -> Db2DropRoutine(context, element)
      else -> super.createDropProducer(context, element)
    }
  }

  /**
   * Alter scripts are chosen by the type of the alteration's source element only. Each branch
   * calls elements.cast(source) so that the producer receives an alteration typed to the class
   * that just matched. Db2Argument is dispatched only here among the producer factories, while
   * Db2ViewColumn has both create and alter branches.
   */
  override fun createAlterProducer(context: ScriptingContext, elements: ElementAlteration<*>): AlterProducer<*> {
    // The source element is read once into a local so that the when subject and every cast use the
    // same value.
    val source = elements.sourceElement
    return when (source) {
      is Db2View -> Db2AlterView(context, elements.cast(source))
      is Db2ViewColumn -> Db2AlterViewColumn(context, elements.cast(source))
      is Db2Table -> Db2AlterTable(context, elements.cast(source))
      is Db2TableColumn -> Db2AlterTableColumn(context, elements.cast(source))
      is Db2Key -> Db2AlterKey(context, elements.cast(source))
      is Db2ForeignKey -> Db2AlterForeignKey(context, elements.cast(source))
      is Db2Check -> Db2AlterCheck(context, elements.cast(source))
      is Db2Index -> Db2AlterIndex(context, elements.cast(source))
      is Db2Schema -> Db2AlterSchema(context, elements.cast(source))
      is Db2Synonym -> Db2AlterSynonym(context, elements.cast(source))
      is Db2Trigger -> Db2AlterTrigger(context, elements.cast(source))
      is Db2Routine -> Db2AlterRoutine(context, elements.cast(source))
      is Db2Argument -> Db2AlterArgument(context, elements.cast(source))
      is Db2DefType -> Db2AlterDefType(context, elements.cast(source))
      else -> super.createAlterProducer(context, elements)
    }
  }

  override fun createTruncateProducer(context: ScriptingContext, element: BasicElement): TruncateProducer<*> {
    // Only tables get the DB2 truncate producer.
    return if (element is Db2Table) {
      Db2TruncateTable(context, element)
    } else {
      // Any other element gets a plain TruncateProducer built directly here. Because
      // super.createTruncateProducer is never called, nothing the base helper's version of this
      // method does applies to DB2 non-table elements.
      TruncateProducer(context, element)
    }
  }

  /**
   * The model and database arguments are ignored, so every call returns the same Db2NamingService
   * object. The return type is narrowed from the base signature so DB2 callers get the concrete
   * type without a cast.
   */
  override fun getNamingService(model: BasicModel?, database: BasicDatabase?): Db2NamingService = Db2NamingService

  /**
   * Only the task's category decides the result. For a truncate task the answer is always these
   * four options, whatever the base helper would offer.
   */
  override fun availableOptions(task: ScriptingTask): Set<ScriptingOption<*>>? {
    return when (task.category) {
      // The set is returned as is and does not merge super.availableOptions. Any option the base
      // helper adds for truncate tasks therefore does not appear for DB2. For example, a truncate
      // task yields exactly USE_DELETE, RESTRICT_DELETE_TRIGGERS, REUSE_STORAGE and IMMEDIATE,
      // while a create task gets the base helper's set, which may be null.
      ScriptCategory.TRUNCATE -> setOf(
        ScriptingOptionStatic.USE_DELETE,
        ScriptingOptionStatic.RESTRICT_DELETE_TRIGGERS,
        ScriptingOptionStatic.REUSE_STORAGE,
        ScriptingOptionStatic.IMMEDIATE
      )
      else -> super.availableOptions(task)
    }
  }
}
