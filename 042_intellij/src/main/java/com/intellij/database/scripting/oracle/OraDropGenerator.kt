/*
 * Turns Oracle model elements into drop statements by choosing one producer per element and
 * letting that producer write its text into the shared builder. createDropProducer picks the
 * producer by the element's runtime type; any element it does not match goes to the base
 * generator. Each producer quotes names with getScr. Each adds a cascade clause only through
 * cascade(), cascadeConstraints() or incTablesCascadeConstraints(), which come from the base
 * generator's options. The companion's canDrop says up front which object kinds this generator
 * accepts.
 */
package com.intellij.database.scripting.oracle

import com.intellij.database.model.DasRoutine
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicUserDefinedType
import com.intellij.database.model.oracle.OraCluster
import com.intellij.database.model.oracle.OraConstraint
import com.intellij.database.model.oracle.OraDataFile
import com.intellij.database.model.oracle.OraInfraIndex
import com.intellij.database.model.oracle.OraInnerRoutine
import com.intellij.database.model.oracle.OraKey
import com.intellij.database.model.oracle.OraMatLog
import com.intellij.database.model.oracle.OraMatView
import com.intellij.database.model.oracle.OraObjectTypeBody
import com.intellij.database.model.oracle.OraPackage
import com.intellij.database.model.oracle.OraPackageBody
import com.intellij.database.model.oracle.OraRoutine
import com.intellij.database.model.oracle.OraSequence
import com.intellij.database.model.oracle.OraSynonym
import com.intellij.database.model.oracle.OraTable
import com.intellij.database.model.oracle.OraTableColumn
import com.intellij.database.model.oracle.OraTablespace
import com.intellij.database.model.oracle.OraTrigger
import com.intellij.database.model.oracle.OraView
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Oracle-specific drop generator whose producers are inner classes, so they can reach the builder,
 * getScr and the cascade helpers of this instance.
 */
class OraDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task) {
  override fun createDropProducer(element: BasicElement): DropProducer<*> {
    // Branches are tested top to bottom and the first match wins, so an element that fits several
    // listed types gets the earliest one; OraInnerRoutine elements are routed to DropUnknown
    // before any other check.
    return when (element) {
      is OraInnerRoutine -> DropUnknown(element)
      is OraCluster -> OraDropCluster(element)
      is OraInfraIndex -> OraDropInfraIndex(element)
      is OraMatLog -> OraDropMatLog(element)
      is OraMatView -> OraDropMatView(element)
      is OraPackage -> OraDropPackage(element)
      is OraPackageBody -> OraDropPackageBody(element)
      is OraTablespace -> OraDropTablespace(element)
      is BasicUserDefinedType -> OraDropType(element)
      is OraObjectTypeBody -> OraDropTypeBody(element)
      is OraConstraint -> OraDropConstraint(element)
      is OraDataFile -> OraDropDataFile(element)
      is OraKey -> OraDropKey(element)
      is OraTable -> OraDropTable(element)
      is OraView -> OraDropView(element)
      is OraTrigger -> OraDropTrigger(element)
      is OraSynonym -> OraDropSynonym(element)
      is OraSequence -> OraDropSequence(element)
      is OraRoutine -> OraDropRoutine(element)
      is OraTableColumn -> OraDropTableColumn(element)
      else -> super.createDropProducer(element)
    }
  }

  // Emitted only when cascading is requested
  internal fun incTablesCascadeConstraints(): CharSequence? = if (cascade() != null) "including tables cascade constraints" else null

  private inner class OraDropCluster(element: OraCluster) : DropProducer<OraCluster>(element) {
    /**
     * When cascading is off, incTablesCascadeConstraints() yields null and that null is passed in
     * place of the clause.
     */
    override fun produce() = coding {
      builder.phrase("drop cluster", getScr(element.name), incTablesCascadeConstraints())
    }
  }

  private inner class OraDropInfraIndex(element: OraInfraIndex) : DropProducer<OraInfraIndex>(element) {
    override fun produce() = coding {
      builder.phrase("drop index", getScr(element.name))
    }
  }

  private inner class OraDropMatLog(element: OraMatLog) : DropProducer<OraMatLog>(element) {
    /**
     * The element's own name is what follows "on" in the log statement.
     */
    override fun produce() = coding {
      builder.phrase("drop materialized view log on", getScr(element.name))
    }
  }

  private inner class OraDropMatView(element: OraMatView) : DropProducer<OraMatView>(element) {
    override fun produce() = coding {
      builder.phrase("drop materialized view", getScr(element.name))
    }
  }

  private inner class OraDropPackage(element: OraPackage) : DropProducer<OraPackage>(element) {
    override fun produce() = coding {
      builder.phrase("drop package", getScr(element.name))
    }
  }

  private inner class OraDropPackageBody(element: OraPackageBody) : DropProducer<OraPackageBody>(element) {
    override fun produce() = coding {
      builder.phrase("drop package body", getScr(element.name))
    }
  }

  private inner class OraDropTablespace(element: OraTablespace) : DropProducer<OraTablespace>(element) {
    override fun produce() = coding {
      builder.phrase("drop tablespace", getScr(element.name))
    }
  }

  /**
   * Chosen for any BasicUserDefinedType that reached this point in the dispatch order.
   */
  private inner class OraDropType(element: BasicUserDefinedType) : DropProducer<BasicUserDefinedType>(element) {
    override fun produce() = coding {
      builder.phrase("drop type", getScr(element.name))
    }
  }

  private inner class OraDropTypeBody(element: OraObjectTypeBody) : DropProducer<OraObjectTypeBody>(element) {
    override fun produce() = coding {
      builder.phrase("drop type body", getScr(element.name))
    }
  }

  private inner class OraDropConstraint(element: OraConstraint) : DropProducer<OraConstraint>(element) {
    override fun produce() = coding {
      // alterTable starts an ALTER TABLE on the constraint's likeTable, and the phrase below
      // continues that same statement.
      alterTable(element.likeTable)
      builder.phrase(" drop constraint", getScr(element.name), cascade())
    }
  }

  private inner class OraDropDataFile(element: OraDataFile) : DropProducer<OraDataFile>(element) {
    override fun produce() = coding {
      builder.phrase("drop datafile", getScr(element.name))
    }
  }

  private inner class OraDropTable(element: OraTable) : DropTable(element) {
    override fun produce() = coding {
      builder.phrase("drop table", getScr(element.name), cascadeConstraints())
    }
  }

  private inner class OraDropKey(element: OraKey) : DropKey(element) {
    override fun produce() = coding {
      // The statement is opened on likeTable before any of the three drop forms is chosen.
      alterTable(element.likeTable)
      // A primary key is dropped without a name; a key whose realName is null is dropped by its
      // column list; any other key is dropped by constraint name.
      if (element.isPrimary) {
        builder.phrase(" drop primary key", cascade())
      }
      else if (element.realName == null) {
        // For example, unnamed key columns A and B give " drop unique(" + quoted A + ", " + quoted
        // B + ")", followed by the cascade clause when one is set.
        builder.phrase(" drop unique(" + element.colNames.joinToString(", ") {getScr(it)} + ")", cascade())
      }
      else {
        builder.phrase(" drop constraint", getScr(element.name), cascade())
      }
    }
  }

  private inner class OraDropTableColumn(element: OraTableColumn) : DropTableColumn(element) {
    override fun produce() = coding {
      // Columns use their owning table rather than likeTable.
      alterTable(element.table)
      // Unlike keys and constraints, columns, tables and views take cascadeConstraints() instead
      // of cascade().
      builder.phrase(" drop column", getScr(element.name), cascadeConstraints())
    }
  }

  private inner class OraDropView(element: OraView) : DropView(element) {
    override fun produce() = coding {
      builder.phrase("drop view", getScr(element.name), cascadeConstraints())
    }
  }

  private inner class OraDropTrigger(element: OraTrigger) : DropTrigger(element) {
    override fun produce() = coding {
      builder.phrase("drop trigger", getScr(element.name))
    }
  }

  private inner class OraDropSynonym(element: OraSynonym) : DropSynonym(element) {
    override fun produce() = coding {
      builder.phrase("drop synonym", getScr(element.name))
    }
  }

  private inner class OraDropSequence(element: OraSequence) : DropSequence(element) {
    override fun produce() = coding {
      builder.phrase("drop sequence", getScr(element.name))
    }
  }

  private inner class OraDropRoutine(element: OraRoutine) : DropRoutine(element) {
    override fun produce() {
      // Only FUNCTION maps to "function"; every other routine kind, including a null kind, is
      // dropped as "procedure".
      val rt = if (element.routineKind == DasRoutine.Kind.FUNCTION) "function" else "procedure"
      // The keyword is computed outside the coding block and then used inside it.
      coding {
        builder.phrase("drop", rt, getScr(element.name))
      }
    }
  }

  companion object {
    /**
     * Object kinds that canDrop accepts without looking at the context; ROUTINE and COLUMN are
     * missing from this set and are handled separately in canDrop.
     */
    private val SUPPORTED = setOf(ObjectKind.CLUSTER, ObjectKind.INDEX, ObjectKind.MAT_VIEW,
                                  ObjectKind.MAT_LOG, ObjectKind.PACKAGE, ObjectKind.BODY, ObjectKind.SYNONYM, ObjectKind.SEQUENCE,
                                  ObjectKind.TABLESPACE, ObjectKind.TABLE, ObjectKind.TRIGGER, ObjectKind.TABLE_TYPE, ObjectKind.OBJECT_TYPE,
                                  ObjectKind.COLLECTION_TYPE, ObjectKind.VIEW, ObjectKind.KEY, ObjectKind.CHECK, ObjectKind.FOREIGN_KEY,
                                  ObjectKind.DATA_FILE)

    /**
     * The first element of context is the enclosing kind; an empty context counts as the default
     * parent for the kind being checked.
     */
    fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>) = when (kind) {
      // Elvis binds tighter than ==, so this reads (first ?: SCHEMA) == SCHEMA: an empty context
      // or a SCHEMA parent gives true, while a PACKAGE parent gives false.
      ObjectKind.ROUTINE -> context.firstOrNull() ?: ObjectKind.SCHEMA == ObjectKind.SCHEMA
      // Same test with TABLE as the default: a column is droppable with an empty context or a
      // TABLE parent, and not under a VIEW parent.
      ObjectKind.COLUMN -> context.firstOrNull() ?: ObjectKind.TABLE == ObjectKind.TABLE
      else -> kind in Companion.SUPPORTED
    }
  }

}
