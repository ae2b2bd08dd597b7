/*
 * Turns DB2 model elements into DROP statements. The companion's canDrop tells callers which
 * object kinds can be dropped, consulting the SUPPORTED set and, for columns, the kind of the
 * enclosing object. createDropProducer picks an inner producer class by the element's runtime
 * type, and that producer's produce writes one statement inside coding. Producers for columns and
 * keys first call alterTable on the element's likeTable and then add a drop clause. Every other
 * producer writes a standalone drop statement that names the element through getScr.
 */
package com.intellij.database.scripting.db2

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.db2.Db2DefType
import com.intellij.database.model.db2.Db2ForeignKey
import com.intellij.database.model.db2.Db2Index
import com.intellij.database.model.db2.Db2Key
import com.intellij.database.model.db2.Db2Routine
import com.intellij.database.model.db2.Db2Schema
import com.intellij.database.model.db2.Db2Synonym
import com.intellij.database.model.db2.Db2Table
import com.intellij.database.model.db2.Db2TableColumn
import com.intellij.database.model.db2.Db2Trigger
import com.intellij.database.model.db2.Db2View
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Drop generator for DB2
 */
class Db2DropGenerator(
  context: ScriptingContext, task: ScriptingTask
) : BaseDropGenerator(context, task) {
  companion object {
    /**
     * Any kind outside this set is reported as not droppable, except COLUMN, which canDrop decides
     * separately.
     */
    private val SUPPORTED: Set<ObjectKind> = setOf(
      ObjectKind.SCHEMA,
      ObjectKind.TABLE, ObjectKind.VIEW, ObjectKind.ROUTINE,
      ObjectKind.COLUMN,
      ObjectKind.INDEX, ObjectKind.KEY, ObjectKind.FOREIGN_KEY,
      ObjectKind.OBJECT_TYPE,
      ObjectKind.TRIGGER, ObjectKind.SYNONYM
    )

    /**
     * Checks if objects of the given kind can be dropped
     */
    fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
      // COLUMN is judged only by the first context kind, and the later kinds are ignored.
      return when (kind) {
        ObjectKind.COLUMN -> { // columns are currently supported in tables only
          // An empty context counts as a table. For example, [] gives true, [TABLE, SCHEMA] gives
          // true and [VIEW] gives false.
          val first = context.firstOrNull() ?: ObjectKind.TABLE
          first == ObjectKind.TABLE
        }
        else -> SUPPORTED.contains(kind)
      }
    }
  }

  /**
   * The branches are tested in order and the first type check that matches wins. Elements that
   * match none of them go to the base class producer.
   */
  override fun createDropProducer(element: BasicElement): DropProducer<*> {
    return when (element) {
      is Db2Schema -> Db2DropSchema(element)
      is Db2Table -> Db2DropTable(element)
      is Db2TableColumn -> Db2DropTableColumn(element)
      is Db2Key -> Db2DropKey(element)
      is Db2ForeignKey -> Db2DropForeignKey(element)
      is Db2Index -> Db2DropIndex(element)
      is Db2Trigger -> Db2DropTrigger(element)
      is Db2View -> Db2DropView(element)
      is Db2Synonym -> Db2DropSynonym(element)
      is Db2DefType -> Db2DropDefType(element)
      is Db2Routine -> Db2DropRoutine(element)
      else -> super.createDropProducer(element)
    }
  }

  inner class Db2DropSchema(element: Db2Schema) : DropProducer<Db2Schema>(element) {
    override fun produce() {
      coding {
        // With RESTRICT, DB2 refuses to drop a schema that still contains objects.
        builder.phrase("drop schema", getScr(element.name), "restrict")
      }
    }
  }

  inner class Db2DropTable(element: Db2Table) : DropProducer<Db2Table>(element) {
    override fun produce() {
      coding {
        builder.phrase("drop table", getScr(element.name))
      }
    }
  }

  inner class Db2DropTableColumn(element: Db2TableColumn) : DropProducer<Db2TableColumn>(element) {
    override fun produce() {
      coding {
        // The statement opens with the owning table, so the leading space in the phrase below lets
        // the drop clause follow it.
        alterTable(element.likeTable)
        // The trailing clause is whatever restrictCascade() returns. It is not hard-coded.
        builder.phrase(" drop column", getScr(element.name), restrictCascade())
      }
    }
  }

  inner class Db2DropKey(element: Db2Key) : DropProducer<Db2Key>(element) {
    override fun produce() {
      coding {
        alterTable(element.likeTable)
        // A primary key is dropped without its name, because a table has at most one. Any other
        // key must be dropped by its constraint name.
        if (element.isPrimary) {
          builder.phrase(" drop primary key")
        } else {
          builder.phrase(" drop constraint", getScr(element.name))
        }
      }
    }
  }

  inner class Db2DropForeignKey(element: Db2ForeignKey) : DropProducer<Db2ForeignKey>(element) {
    override fun produce() {
      coding {
        alterTable(element.likeTable)
        // Foreign keys use their own DROP FOREIGN KEY clause rather than the generic DROP
        // CONSTRAINT.
        builder.phrase(" drop foreign key", getScr(element.name))
      }
    }
  }

  inner class Db2DropIndex(element: Db2Index) : DropProducer<Db2Index>(element) {
    override fun produce() {
      coding {
        // The index is named on its own, without its table, so getScr(element.name) alone must
        // identify it.
        builder.phrase("drop index", getScr(element.name))
      }
    }
  }

  inner class Db2DropTrigger(element: Db2Trigger) : DropProducer<Db2Trigger>(element) {
    override fun produce() {
      coding {
        builder.phrase("drop trigger", getScr(element.name))
      }
    }
  }

  inner class Db2DropView(element: Db2View) : DropProducer<Db2View>(element) {
    override fun produce() {
      coding {
        builder.phrase("drop view", getScr(element.name))
      }
    }
  }

  inner class Db2DropSynonym(element: Db2Synonym) : DropProducer<Db2Synonym>(element) {
    override fun produce() {
      coding {
        builder.phrase("drop synonym", getScr(element.name))
      }
    }
  }

  inner class Db2DropDefType(element: Db2DefType) : DropProducer<Db2DefType>(element) {
    override fun produce() {
      coding {
        builder.phrase("drop type", getScr(element.name))
      }
    }
  }

  inner class Db2DropRoutine(element: Db2Routine) : DropProducer<Db2Routine>(element) {
    override fun produce() {
      coding {
        builder.phrase("drop routine", getScr(element.name))
      }
    }
  }
}
