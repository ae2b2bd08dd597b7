/*
 * Builds drop statements in the generic dialect. createDropProducer tests the element against
 * types in order, and the first matching branch wins, so order matters where types overlap. Most
 * producers call a shared body helper inside coding. Constraints and columns are written as an
 * alter table of the owning table followed by a drop clause. Tables and other major objects both
 * go through generateUnspecifiedMajorObject. The companion's canDrop decides which object kinds,
 * under which parent, the service reports as droppable in complete drop scripts.
 */
package com.intellij.database.scripting.generic

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.ObjectKind.*
import com.intellij.database.model.basic.BasicConstraint
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicMajorObject
import com.intellij.database.model.basic.BasicRoutine
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.basic.BasicTableColumn
import com.intellij.database.model.basic.BasicTrigger
import com.intellij.database.model.generic.GenericRoutine
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

class GenericDropGenerator(context : ScriptingContext, task : ScriptingTask) : BaseDropGenerator(context, task) {

  /**
   * Anything not matched here, for example a view that is not a BasicMajorObject, goes to the base
   * generator's producer.
   */
  override fun createDropProducer(element : BasicElement) = when(element) {
    is BasicDatabase -> GenericDropDatabase(element)
    is BasicSchema -> GenericDropSchema(element)
    is BasicConstraint -> GenericDropConstraint(element)
    is BasicIndex -> GenericDropIndex(element)
    is BasicTableColumn -> GenericDropTableColumn(element)
    is GenericRoutine -> GenericDropRoutine(element)
    is BasicTable -> GenericDropTable(element)
    is BasicMajorObject -> GenericDropMajorObject(element)
    is BasicTrigger-> GenericDropTrigger(element)
    else -> super.createDropProducer(element)
  }

  inner class GenericDropDatabase(element : BasicDatabase) : DropDatabase(element) {
    override fun produce() {
      coding {
        builder.phrase("drop database", element.name.getScr())
      }
    }
  }

  inner class GenericDropSchema(element : BasicSchema) : DropSchema(element) {
    override fun produce() {
      coding {
        dropSchemaBody(this)
      }
    }
  }

  inner class GenericDropRoutine(element: BasicRoutine) : DropRoutine(element) {
    override fun produce() {
      coding {
        dropRoutineBody(this)
      }
    }
  }

  inner class GenericDropConstraint(element : BasicConstraint) : DropProducer<BasicConstraint>(element) {
    override fun produce() {
      coding {
        // The drop clause starts with a space so that it appends directly after the alter table
        // prefix.
        alterTable(element.likeTable)
        builder.phrase(" drop constraint", element.name.getScr())
      }
    }
  }

  inner class GenericDropIndex(element: BasicIndex): DropProducer<BasicIndex>(element) {
    override fun produce() {
      coding {
        dropIndexBody(this)
      }
    }
  }

  inner class GenericDropTableColumn(element: BasicTableColumn) : DropTableColumn(element) {
    override fun produce() {
      coding {
        alterTable(element.likeTable)
        // Unlike constraints, a column drop writes only drop and the column name, with no column
        // keyword.
        builder.phrase(" drop", element.name.getScr())
      }
    }
  }

  private inner class GenericDropMajorObject(element: BasicMajorObject) : DropProducer<BasicMajorObject>(element) {
    override fun produce() {
      generateUnspecifiedMajorObject(element)
    }
  }

  private inner class GenericDropTable(element: BasicTable) : DropTable(element) {
    override fun produce() {
      generateUnspecifiedMajorObject(element)
    }
  }

  inner class GenericDropTrigger(element: BasicTrigger) : DropTrigger(element) {
    override fun produce() {
      coding {
        dropTriggerBody(this)
      }
    }
  }

  companion object {
    /**
     * COLUMN is absent from this set and is handled only by its own branch in canDrop; ROUTINE is
     * listed but its branch always runs first.
     */
    private val SUPPORTED = setOf(DATABASE, SCHEMA, TABLE, VIEW, MAT_VIEW, CHECK, TRIGGER, SEQUENCE, KEY, FOREIGN_KEY,
                                  OBJECT_TYPE, ROUTINE, PACKAGE, INDEX)

    // columns can be dropped only from tables, routines only from schemas
    fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>) = when (kind) {
      // Only the first kind in context is inspected, and an empty context counts as TABLE, so
      // canDrop(COLUMN, []) is true while canDrop(COLUMN, [SCHEMA]) is false.
      COLUMN -> when(context.firstOrNull() ?: TABLE) {
        TABLE -> true
        else -> false
      }
      // An empty context counts as SCHEMA here, so a routine with no parent given is droppable.
      ROUTINE -> when(context.firstOrNull() ?: SCHEMA) {
        SCHEMA -> true
        else -> false
      }
      else -> kind in SUPPORTED
    }
  }
}
