/*
 * Turns MySQL model elements into DROP statements for a scripting task. createDropProducer picks a
 * producer class by the element's runtime type and falls back to the base generator for anything
 * else. Each producer's produce writes its statement inside coding through the shared builder,
 * quoting names with getScr. Columns, keys, foreign keys and indexes are dropped as clauses after
 * alterTable on their likeTable, while events, views, routines, tables, triggers and schemas get
 * standalone statements. The companion's canDrop reports which object kinds this generator
 * accepts.
 */
package com.intellij.database.scripting.mysql

import com.intellij.database.model.DasRoutine
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.mysql.MysqlEvent
import com.intellij.database.model.mysql.MysqlForeignKey
import com.intellij.database.model.mysql.MysqlIndex
import com.intellij.database.model.mysql.MysqlKey
import com.intellij.database.model.mysql.MysqlRoutine
import com.intellij.database.model.mysql.MysqlSchema
import com.intellij.database.model.mysql.MysqlTable
import com.intellij.database.model.mysql.MysqlTableColumn
import com.intellij.database.model.mysql.MysqlTrigger
import com.intellij.database.model.mysql.MysqlView
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

class MysqlDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task) {
  override fun createDropProducer(element: BasicElement): DropProducer<*> {
    // The first matching branch wins, so an element whose type passes several of these checks gets
    // the producer listed earliest; elements matching none go to the base implementation.
    return when (element) {
      is MysqlEvent      -> MysqlDropEvent(element)
      is MysqlForeignKey -> MysqlDropForeignKey(element)
      is MysqlTableColumn  -> MysqlDropTableColumn(element)
      is MysqlKey        -> MysqlDropKey(element)
      is MysqlIndex      -> MysqlDropIndex(element)
      is MysqlTable      -> MysqlDropTable(element)
      is MysqlView       -> MysqlDropView(element)
      is MysqlRoutine    -> MysqlDropRoutine(element)
      is MysqlSchema     -> MysqlDropSchema(element)
      is MysqlTrigger    -> MysqlDropTrigger(element)
      else               -> super.createDropProducer(element)
    }
  }

  inner class MysqlDropEvent(element: MysqlEvent) : DropProducer<MysqlEvent>(element) {
    override fun produce() {
      coding {
        builder.phrase("drop event", getScr(element.name))
      }
    }
  }

  inner class MysqlDropForeignKey(element: MysqlForeignKey) : DropForeignKey(element) {
    override fun produce() {
      coding {
        // The foreign key is dropped through its owning table, so this clause follows whatever
        // alterTable wrote for likeTable.
        alterTable(element.likeTable)
        builder.phrase(" drop foreign key", getScr(element.name))
      }
    }
  }

  inner class MysqlDropKey(element: MysqlKey) : DropKey(element) {
    override fun produce() {
      coding {
        alterTable(element.likeTable)

        // A primary key is dropped without a name, giving " drop primary key"; any other key is
        // named, giving " drop key" plus its quoted name.
        if (element.isPrimary) {
          builder.phrase(" drop primary key")
        }
        else {
          builder.phrase(" drop key", getScr(element.name))
        }
      }
    }
  }

  inner class MysqlDropTableColumn(element: MysqlTableColumn) : DropTableColumn(element) {
    override fun produce() {
      coding {
        alterTable(element.likeTable)
        builder.phrase(" drop column", getScr(element.name))
      }
    }
  }

  inner class MysqlDropRoutine(element: MysqlRoutine) : DropRoutine(element) {
    override fun produce() {
      // Any routine kind other than PROCEDURE is written as a function.
      val t = if (element.routineKind == DasRoutine.Kind.PROCEDURE) "procedure" else "function"
      coding {
        builder.phrase("drop", t, getScr(element.name))
      }
    }
  }

  inner class MysqlDropView(element: MysqlView) : DropView(element) {
    override fun produce() {
      coding {
        builder.phrase("drop view", getScr(element.name))
      }
    }
  }

  inner class MysqlDropTable(element: MysqlTable) : DropTable(element) {
    override fun produce() {
      // For a temporary table the keyword goes between drop and table, giving "drop temporary
      // table" plus the name; otherwise plain "drop table" is written.
      val temp = if (element.isTemporary) "temporary" else null
      coding {
        if (temp != null) {
          builder.phrase("drop", temp, "table", getScr(element.name))
        }
        else {
          builder.phrase("drop table", getScr(element.name))
        }
      }
    }
  }

  inner class MysqlDropTrigger(element: MysqlTrigger) : DropTrigger(element) {
    override fun produce() {
      coding {
        builder.phrase("drop trigger", getScr(element.name))
      }
    }
  }

  inner class MysqlDropSchema(element: MysqlSchema) : DropSchema(element) {
    override fun produce() {
      coding {
        builder.phrase("drop schema", getScr(element.name))
      }
    }
  }

  inner class MysqlDropIndex(element: MysqlIndex) : DropIndex(element) {
    override fun produce() {
      coding {
        alterTable(element.likeTable)
        builder.phrase(" drop index", getScr(element.name))
      }
    }
  }

  companion object {
    /**
     * Kinds that canDrop accepts without looking at context; COLUMN is absent because its answer
     * depends on the context.
     */
    private val SUPPORTED = setOf<ObjectKind>(
      ObjectKind.INDEX,
      ObjectKind.SCHEMA,
      ObjectKind.TABLE,
      ObjectKind.SCHEDULED_EVENT,
      ObjectKind.TRIGGER,
      ObjectKind.VIEW,
      ObjectKind.ROUTINE,
      ObjectKind.KEY,
      ObjectKind.FOREIGN_KEY
    )

    /**
     * Columns depend on their parent: the elvis binds tighter than ==, so the first context kind,
     * or TABLE when context is empty, must be TABLE. For example, context [VIEW] gives false and
     * an empty context gives true. Every other kind is looked up in SUPPORTED.
     */
    fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
      return if (kind == ObjectKind.COLUMN) {
        context.firstOrNull()?: ObjectKind.TABLE == ObjectKind.TABLE
      }
      else SUPPORTED.contains(kind)
    }
  }
}
