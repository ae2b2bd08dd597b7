/*
 * Writes DROP scripts for H2 elements. createDropProducer maps each model class to a producer
 * whose produce writes one statement, and unmatched elements go to the base generator. The
 * companion's canDrop answers in advance whether a kind can be dropped, given the kinds of its
 * parents. Schemas, tables and views also get a restrictCascade() part. Columns, keys and foreign
 * keys are dropped through an alter table statement on their owning table.
 */
package com.intellij.database.scripting.h2

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.h2.H2ForeignKey
import com.intellij.database.model.h2.H2Index
import com.intellij.database.model.h2.H2Key
import com.intellij.database.model.h2.H2Routine
import com.intellij.database.model.h2.H2Schema
import com.intellij.database.model.h2.H2Sequence
import com.intellij.database.model.h2.H2Table
import com.intellij.database.model.h2.H2TableColumn
import com.intellij.database.model.h2.H2Trigger
import com.intellij.database.model.h2.H2View
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

class H2DropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task) {
  companion object {
    /**
     * These are the kinds canDrop accepts; COLUMN is listed here, but canDrop decides columns by
     * their parent instead.
     */
    private val SUPPORTED = setOf(
      ObjectKind.SCHEMA, ObjectKind.TABLE, ObjectKind.VIEW,
      ObjectKind.ROUTINE, ObjectKind.COLUMN, ObjectKind.INDEX, ObjectKind.KEY, ObjectKind.FOREIGN_KEY,
      ObjectKind.TRIGGER, ObjectKind.SEQUENCE)

    fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
      return if (kind == ObjectKind.COLUMN) {
        // The first kind in context is taken as the parent, and an empty context counts as a
        // table; for example, [VIEW] gives false, while [TABLE] or an empty list gives true.
        val parentKind = context.firstOrNull() ?: ObjectKind.TABLE
        parentKind == ObjectKind.TABLE
      }
      else {
        kind in SUPPORTED
      }
    }
  }

  override fun createDropProducer(element: BasicElement): DropProducer<*> {
    // The first matching branch wins, so an element that is an instance of several listed types
    // gets the producer of the earliest branch.
    return when (element) {
      is H2Schema -> H2DropSchema(element)
      is H2Table -> H2DropTable(element)
      is H2TableColumn -> H2DropTableColumn(element)
      is H2Key -> H2DropKey(element)
      is H2ForeignKey -> H2DropForeignKey(element)
      is H2Index -> H2DropIndex(element)
      is H2Sequence -> H2DropSequence(element)
      is H2Trigger -> H2DropTrigger(element)
      is H2View -> H2DropView(element)
      is H2Routine -> H2DropRoutine(element)
      else -> super.createDropProducer(element)
    }
  }

  private inner class H2DropSchema(element: H2Schema) : DropProducer<H2Schema>(element) {
    override fun produce() {
      coding {
        builder.phrase("drop schema", ifExists(), getScr(element.name), restrictCascade())
      }
    }
  }

  private inner class H2DropTable(element: H2Table) : DropProducer<H2Table>(element) {
    override fun produce() {
      coding {
        builder.phrase("drop table", ifExists(), getScr(element.name), restrictCascade())
      }
    }
  }

  private inner class H2DropTableColumn(element: H2TableColumn) : DropProducer<H2TableColumn>(element) {
    override fun produce() {
      coding {
        // alterTable writes the statement head for the column's owning table, and the phrase that
        // follows starts with a space to continue it.
        alterTable(element.likeTable)
        builder.phrase(" drop column", ifExists(), getScr(element.name), restrictCascade())
      }
    }
  }

  private inner class H2DropKey(element: H2Key) : DropProducer<H2Key>(element) {
    override fun produce() {
      coding {
        alterTable(element.likeTable)
        // A primary key is dropped without naming it; any other key is dropped as a named
        // constraint with ifExists().
        if (element.isPrimary) {
          builder.phrase(" drop primary key")
        }
        else {
          builder.phrase(" drop constraint", ifExists(), getScr(element.name))
        }
      }
    }
  }

  private inner class H2DropForeignKey(element: H2ForeignKey) : DropProducer<H2ForeignKey>(element) {
    override fun produce() {
      coding {
        alterTable(element.likeTable)
        // Foreign keys use the same named-constraint form as non-primary keys and take no
        // restrictCascade() part.
        builder.phrase(" drop constraint", ifExists(), getScr(element.name))
      }
    }
  }

  private inner class H2DropIndex(element: H2Index) : DropProducer<H2Index>(element) {
    override fun produce() {
      coding {
        // Indexes, triggers and sequences omit restrictCascade(), unlike schemas, tables and
        // views.
        builder.phrase("drop index", ifExists(), getScr(element.name))
      }
    }
  }

  private inner class H2DropTrigger(element: H2Trigger) : DropProducer<H2Trigger>(element) {
    override fun produce() {
      coding {
        builder.phrase("drop trigger", ifExists(), getScr(element.name))
      }
    }
  }

  private inner class H2DropSequence(element: H2Sequence) : DropProducer<H2Sequence>(element) {
    override fun produce() {
      coding {
        builder.phrase("drop sequence", ifExists(), getScr(element.name))
      }
    }
  }

  private inner class H2DropView(element: H2View) : DropProducer<H2View>(element) {
    override fun produce() {
      coding {
        builder.phrase("drop view", ifExists(), getScr(element.name), restrictCascade())
      }
    }
  }

  private inner class H2DropRoutine(element: H2Routine) : DropProducer<H2Routine>(element) {
    override fun produce() {
      coding {
        // Routines are dropped as aliases, which matches the "create alias" statement the creating
        // generator writes for them.
        builder.phrase("drop alias", ifExists(), getScr(element.name))
      }
    }
  }
}
