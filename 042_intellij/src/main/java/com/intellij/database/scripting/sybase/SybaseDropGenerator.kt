/*
 * Turns Sybase model elements into drop statements. createDropProducer picks a producer for an
 * element by its runtime type, and hands any type it does not handle to the base generator. Each
 * producer's produce writes one phrase inside a coding block, passing the element name through
 * getScr. The constraint and column producers first emit alterTable for the owning table. The
 * companion's canDrop answers ahead of time whether a kind may be dropped, given the kinds in its
 * context.
 */
package com.intellij.database.scripting.sybase

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.sybase.SybaseCheck
import com.intellij.database.model.sybase.SybaseConstraint
import com.intellij.database.model.sybase.SybaseDatabase
import com.intellij.database.model.sybase.SybaseDefType
import com.intellij.database.model.sybase.SybaseForeignKey
import com.intellij.database.model.sybase.SybaseFunction
import com.intellij.database.model.sybase.SybaseIndex
import com.intellij.database.model.sybase.SybaseKey
import com.intellij.database.model.sybase.SybaseProcedure
import com.intellij.database.model.sybase.SybaseProcedureGroup
import com.intellij.database.model.sybase.SybaseTable
import com.intellij.database.model.sybase.SybaseTableColumn
import com.intellij.database.model.sybase.SybaseTrigger
import com.intellij.database.model.sybase.SybaseView
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

class SybaseDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task) {

  override fun createDropProducer(element: BasicElement): DropProducer<*> {
    val parent = element.parent
    // elements inside table types get no specific drop statement
    if (parent != null && parent.kind == ObjectKind.TABLE_TYPE) return DropUnknown(element)

    // Branches are tried from top to bottom, and the first match wins. A procedure group therefore
    // reaches its own producer before the plain procedure branch is checked, and any other
    // procedure gets DropUnknown with no specific drop statement.
    return when {
      element is SybaseDefType  -> SybaseDropDefType(element)
      // Keys, checks and foreign keys share one producer. The cast relies on each of the three
      // types being a SybaseConstraint.
      element is SybaseKey || element is SybaseCheck || element is SybaseForeignKey  -> SybaseDropConstraint(element as SybaseConstraint)
      element is SybaseTableColumn -> SybaseDropTableColumn(element)
      element is SybaseView -> SybaseDropView(element)
      element is SybaseTrigger -> SybaseDropTrigger(element)
      element is SybaseProcedureGroup -> SybaseDropProcedureGroup(element)
      element is SybaseProcedure -> DropUnknown(element)
      element is SybaseFunction -> SybaseDropFunction(element)
      element is SybaseTable -> SybaseDropTable(element)
      element is SybaseIndex -> SybaseDropIndex(element)
      element is SybaseDatabase -> SybaseDropDatabase(element)
      else -> super.createDropProducer(element)
    }
  }

  /**
   * Types are removed by calling the sp_droptype system procedure rather than by a drop statement,
   * so the scripted name becomes its argument.
   */
  private inner class SybaseDropDefType(element: SybaseDefType) : DropProducer<SybaseDefType>(element) {
    override fun produce() {
      coding {
        builder.phrase("exec sp_droptype", getScr(element.name))
      }
    }
  }

  /**
   * Writes alter table for the constraint's likeTable, then drop constraint with the constraint
   * name, so both parts form a single statement.
   */
  private inner class SybaseDropConstraint(element: SybaseConstraint) : DropProducer<SybaseConstraint>(element) {
    override fun produce() {
      coding {
        alterTable(element.likeTable)
        builder.phrase(" drop constraint", getScr(element.name))
      }
    }
  }

  /**
   * Uses the same alter table prefix as constraints, followed by a bare drop and the column name,
   * with no column keyword.
   */
  private inner class SybaseDropTableColumn(element: SybaseTableColumn) : DropTableColumn(element) {
    override fun produce() {
      coding {
        alterTable(element.likeTable)
        builder.phrase(" drop", getScr(element.name))
      }
    }
  }

  private inner class SybaseDropView(element: SybaseView) : DropView(element) {
    override fun produce() {
      coding {
        builder.phrase("drop view", getScr(element.name))
      }
    }
  }

  private inner class SybaseDropTrigger(element: SybaseTrigger) : DropTrigger(element) {
    override fun produce() {
      coding {
        builder.phrase("drop trigger", getScr(element.name))
      }
    }
  }

  private inner class SybaseDropTable(element: SybaseTable): DropTable(element) {
    override fun produce() {
      coding {
        builder.phrase("drop table", getScr(element.name))
      }
    }
  }

  private inner class SybaseDropIndex(element: SybaseIndex): DropIndex(element) {
    override fun produce() {
      coding {
        builder.phrase("drop index", getScr(element.name))
      }
    }
  }

  private inner class SybaseDropProcedureGroup(element: SybaseProcedureGroup) : DropProducer<SybaseProcedureGroup>(element) {
    override fun produce() {
      coding {
        builder.phrase("drop procedure", getScr(element.name))
      }
    }
  }

  private inner class SybaseDropFunction(element: SybaseFunction) : DropRoutine(element) {
    override fun produce() {
      coding {
        builder.phrase("drop function", getScr(element.name))
      }
    }
  }

  private inner class SybaseDropDatabase(element: SybaseDatabase) : DropDatabase(element) {
    override fun produce() {
      coding {
        builder.phrase("drop database", getScr(element.name))
      }
    }
  }

  companion object {

    /**
     * These kinds are droppable whatever their context. The set is consulted only for kinds that
     * have no branch of their own in canDrop.
     */
    private val SUPPORTED: Set<ObjectKind> = setOf(ObjectKind.DATABASE, ObjectKind.SEQUENCE, ObjectKind.SYNONYM, ObjectKind.TABLE, ObjectKind.TRIGGER,
                                                   ObjectKind.ALIAS_TYPE, ObjectKind.TABLE_TYPE, ObjectKind.VIEW, ObjectKind.FOREIGN_KEY, ObjectKind.PACKAGE)

    /**
     * Decides by the first kind in context and substitutes a default when context is empty. For
     * example, a column gives true under TABLE or with an empty context but false under VIEW. A
     * key, check or index is refused only under TABLE_TYPE, and a routine needs SCHEMA or an empty
     * context. All other kinds are looked up in SUPPORTED.
     */
    fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
      return when (kind) {
        ObjectKind.COLUMN -> (context.firstOrNull() ?: ObjectKind.TABLE) == ObjectKind.TABLE
        ObjectKind.KEY, ObjectKind.CHECK, ObjectKind.INDEX -> (context.firstOrNull() ?: ObjectKind.TABLE) != ObjectKind.TABLE_TYPE
        ObjectKind.ROUTINE -> (context.firstOrNull() ?: ObjectKind.SCHEMA) == ObjectKind.SCHEMA
        else -> kind in SUPPORTED
      }
    }
  }
}
