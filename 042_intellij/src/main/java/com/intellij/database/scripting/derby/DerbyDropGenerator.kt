/*
 * Builds Derby DROP scripts for database model elements. createDropProducer picks a producer by
 * the element's runtime type, and the base generator handles any element type not listed. Each
 * producer's produce either wraps a shared drop action from BaseDropGenerator in coding, or writes
 * its own statement. Columns, keys, foreign keys and checks are removed by altering their owning
 * table and appending a drop clause. The companion's canDrop tells the scripting service which
 * object kinds this generator can drop.
 */
package com.intellij.database.scripting.derby

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.derby.DerbyCheck
import com.intellij.database.model.derby.DerbyDefType
import com.intellij.database.model.derby.DerbyForeignKey
import com.intellij.database.model.derby.DerbyIndex
import com.intellij.database.model.derby.DerbyKey
import com.intellij.database.model.derby.DerbyRole
import com.intellij.database.model.derby.DerbyRoutine
import com.intellij.database.model.derby.DerbySchema
import com.intellij.database.model.derby.DerbySequence
import com.intellij.database.model.derby.DerbySynonym
import com.intellij.database.model.derby.DerbyTable
import com.intellij.database.model.derby.DerbyTableColumn
import com.intellij.database.model.derby.DerbyTrigger
import com.intellij.database.model.derby.DerbyView
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

class DerbyDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task) {
  /**
   * The is-checks run top to bottom and the first match wins, so a new element type must go above
   * any broader type it extends. Any unmatched element goes to super.createDropProducer.
   */
  override fun createDropProducer(element: BasicElement): DropProducer<*> {
    return when (element) {
      is DerbySchema -> DerbyDropSchema(element)
      is DerbyTable -> DerbyDropTable(element)
      is DerbyTableColumn -> DerbyDropTableColumn(element)
      is DerbyKey -> DerbyDropKey(element)
      is DerbyCheck -> DerbyDropCheck(element)
      is DerbyForeignKey -> DerbyDropForeignKey(element)
      is DerbyIndex -> DerbyDropIndex(element)
      is DerbyTrigger -> DerbyDropTrigger(element)
      is DerbyView -> DerbyDropView(element)
      is DerbySynonym -> DerbyDropSynonym(element)
      is DerbyDefType -> DerbyDropDefType(element)
      is DerbyRoutine -> DerbyDropRoutine(element)
      is DerbySequence -> DerbyDropSequence(element)
      is DerbyRole -> DerbyDropRole(element)
      else -> super.createDropProducer(element)
    }
  }

  inner class DerbyDropSchema(element: DerbySchema) : DropProducer<DerbySchema>(element) {
    override fun produce() = coding(dropSchemaAction(this))
  }

  inner class DerbyDropTable(element: DerbyTable) : DropProducer<DerbyTable>(element) {
    override fun produce() = coding(dropTableAction(this))
  }

  inner class DerbyDropTableColumn(element: DerbyTableColumn) : DropProducer<DerbyTableColumn>(element) {
    /**
     * The column is dropped through an alter statement on the table it belongs to, since a column
     * has no drop statement of its own; restrictCascade() supplies the trailing restrict or
     * cascade part of the clause.
     */
    override fun produce() = coding {
      alterTable(element.likeTable)
      builder.phrase(" drop column", getScr(element.name), restrictCascade())
    }
  }

  inner class DerbyDropKey(element: DerbyKey) : DropProducer<DerbyKey>(element) {
    override fun produce() = coding {
      alterTable(element.likeTable)
      // A table has at most one primary key, so it is dropped without a name. Any other key is
      // dropped by name as a unique constraint.
      when {
        element.isPrimary -> builder.phrase(" drop primary key")
        else -> builder.phrase(" drop unique", getScr(element.name))
      }
    }
  }

  /**
   * Uses the same alter-table-then-drop shape as columns, but adds no restrict or cascade part.
   */
  inner class DerbyDropForeignKey(element: DerbyForeignKey) : DropProducer<DerbyForeignKey>(element) {
    override fun produce() = coding {
      alterTable(element.likeTable)
      builder.phrase(" drop foreign key", getScr(element.name))
    }
  }

  inner class DerbyDropCheck(element: DerbyCheck) : DropProducer<DerbyCheck>(element) {
    override fun produce() = coding {
      alterTable(element.likeTable)
      builder.phrase(" drop check", getScr(element.name))
    }
  }

  /**
   * The remaining producers do not build their text here. Each one passes itself to a ready-made
   * drop action in the base generator.
   */
  inner class DerbyDropIndex(element: DerbyIndex) : DropProducer<DerbyIndex>(element) {
    override fun produce() = coding(dropIndexAction(this))
  }

  inner class DerbyDropTrigger(element: DerbyTrigger) : DropProducer<DerbyTrigger>(element) {
    override fun produce() = coding(dropTriggerAction(this))
  }

  inner class DerbyDropView(element: DerbyView) : DropProducer<DerbyView>(element) {
    override fun produce() = coding(dropViewAction(this))
  }

  inner class DerbyDropSynonym(element: DerbySynonym) : DropProducer<DerbySynonym>(element) {
    override fun produce() = coding(dropSynonymAction(this))
  }

  inner class DerbyDropDefType(element: DerbyDefType) : DropProducer<DerbyDefType>(element) {
    override fun produce() = coding(dropDefTypeAction(this))
  }

  inner class DerbyDropSequence(element: DerbySequence) : DropProducer<DerbySequence>(element) {
    override fun produce() = coding(dropSequenceAction(this))
  }

  inner class DerbyDropRole(element: DerbyRole) : DropProducer<DerbyRole>(element) {
    override fun produce() = coding(dropRoleAction(this))
  }

  inner class DerbyDropRoutine(element: DerbyRoutine) : DropProducer<DerbyRoutine>(element) {
    override fun produce() = coding(dropRoutineAction(this))
  }

  /**
   * canDrop examples: COLUMN with context [TABLE] or an empty context gives true, and COLUMN with
   * context [VIEW] gives false; TABLE gives true because SUPPORTED holds it, and a kind outside
   * SUPPORTED gives false. Kinds are compared by identity (===).
   */
  companion object {
    /**
     * COLUMN is listed here, but canDrop never looks it up in this set because columns take the
     * context check instead.
     */
    private val SUPPORTED = setOf(
      ObjectKind.SCHEMA, ObjectKind.TABLE, ObjectKind.VIEW, ObjectKind.ROUTINE, ObjectKind.COLUMN,
      ObjectKind.INDEX, ObjectKind.KEY, ObjectKind.FOREIGN_KEY, ObjectKind.OBJECT_TYPE, ObjectKind.TRIGGER, ObjectKind.SYNONYM,
      ObjectKind.SEQUENCE, ObjectKind.ROLE, ObjectKind.ALIAS_TYPE, ObjectKind.CHECK
    )

    // columns can only be dropped from tables (an empty context counts as a table)
    fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>) = if (kind === ObjectKind.COLUMN) ((context.firstOrNull()
                                                                                                     ?: ObjectKind.TABLE) === ObjectKind.TABLE) else SUPPORTED.contains(kind)
  }
}
