/*
 * Builds Exasol drop statements for model elements. Tables, views, schemas and the like get a DROP
 * statement, while columns and keys get ALTER TABLE ... DROP. generateElement picks a private
 * method by the element's runtime type. Each method writes a single statement through
 * builder.phrase inside a coding block, naming the object with currentScopeName and adding
 * modifiers such as ifExists, cascade or restrictCascade. The companion's canDrop tells the
 * scripting service ahead of time which object kinds a complete drop script may include.
 */
package com.intellij.database.scripting.exasol

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.exasol.ExasolConnection
import com.intellij.database.model.exasol.ExasolForeignKey
import com.intellij.database.model.exasol.ExasolKey
import com.intellij.database.model.exasol.ExasolRole
import com.intellij.database.model.exasol.ExasolRoutine
import com.intellij.database.model.exasol.ExasolSchema
import com.intellij.database.model.exasol.ExasolScript
import com.intellij.database.model.exasol.ExasolTable
import com.intellij.database.model.exasol.ExasolTableColumn
import com.intellij.database.model.exasol.ExasolUser
import com.intellij.database.model.exasol.ExasolView
import com.intellij.database.model.exasol.ExasolVirtualSchema
import com.intellij.database.model.properties.ExasolScriptType
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingContext

class ExasolDropGenerator(context: ScriptingContext, category: ScriptCategory) : BaseDropGenerator(context, category) {
  override fun generateElement(element: BasicElement) {
    // The first matching branch wins, so ExasolVirtualSchema is tested before ExasolSchema; an
    // element of any other type goes to unknownHowToDrop.
    when (element) {
      is ExasolVirtualSchema -> generateVirtualSchema(element)
      is ExasolSchema -> generateSchema(element)
      is ExasolTable -> generateTable(element)
      is ExasolView -> generateView(element)
      is ExasolRoutine -> generateRoutine(element)
      is ExasolScript -> generateScript(element)
      is ExasolUser -> generateUser(element)
      is ExasolRole -> generateRole(element)
      is ExasolConnection -> generateConnection(element)
      is ExasolTableColumn -> generateTableColumn(element)
      is ExasolKey -> generateTableKey(element)
      is ExasolForeignKey -> generateTableForeignKey(element)
      else -> unknownHowToDrop(element)
    }
  }

  private fun generateTableForeignKey(fk: ExasolForeignKey) {
    coding {
      // A foreign key whose table is null still yields a statement, with "???" written where the
      // table name would go.
      val tableName: String = fk.table?.let { currentScopeName(it) } ?: "???"
      builder.phrase("alter table", tableName, "drop constraint", getScr(fk.name))
    }
  }

  private fun generateTableKey(key: ExasolKey) {
    // A primary key is dropped without a name (alter table t drop primary key), while any other
    // key is dropped by name (alter table t drop constraint k); this is worked out before the
    // coding block.
    val target = if (key.isPrimary) "primary key" else "constraint ${name(key.name)}"
    coding {
      val tableName: String = key.table?.let { currentScopeName(it) } ?: "???"
      builder.phrase("alter table", tableName, "drop", target)
    }
  }

  private fun generateTableColumn(col: ExasolTableColumn) {
    coding {
      val tableName: String = col.table?.let { currentScopeName(it) } ?: "???"
      // Uses the same "???" fallback as keys, and ends with cascadeConstraints like drop table,
      // whereas views and schemas end with restrictCascade and users and roles with cascade.
      builder.phrase("alter table", tableName, "drop column", ifExists(), getScr(col.name), cascadeConstraints())
    }
  }

  private fun generateConnection(connection: ExasolConnection) {
    coding {
      builder.phrase("drop connection", ifExists(), currentScopeName(connection))
    }
  }

  private fun generateUser(user: ExasolUser) {
    coding {
      builder.phrase("drop user", ifExists(), currentScopeName(user), cascade())
    }
  }

  private fun generateRole(role: ExasolRole) {
    coding {
      builder.phrase("drop role", ifExists(), currentScopeName(role), cascade())
    }
  }

  private fun generateScript(script: ExasolScript) {
    // Only adapter scripts get the extra word, giving "drop adapter script"; for every other
    // script type null is passed in that slot.
    val adapter = if (script.scriptType == ExasolScriptType.ADAPTER) "adapter" else null
    coding {
      builder.phrase("drop", adapter, "script", ifExists(), currentScopeName(script))
    }
  }

  private fun generateRoutine(routine: ExasolRoutine) {
    coding {
      // Every routine is dropped with "drop function", whatever its kind in the model.
      builder.phrase("drop function", ifExists(), currentScopeName(routine))
    }
  }

  private fun generateView(view: ExasolView) {
    coding {
      builder.phrase("drop view", ifExists(), currentScopeName(view), restrictCascade())
    }
  }

  private fun generateTable(table: ExasolTable) {
    coding {
      builder.phrase("drop table", ifExists(), currentScopeName(table), cascadeConstraints())
    }
  }

  private fun generateSchema(schema: ExasolSchema) {
    coding { builder.phrase("drop schema", ifExists(), currentScopeName(schema), restrictCascade()) }
  }

  private fun generateVirtualSchema(schema: ExasolVirtualSchema) {
    coding { builder.phrase("drop virtual schema", ifExists(), currentScopeName(schema), restrictCascade()) }
  }

  companion object {
    /**
     * Kinds that canDrop accepts for anything other than a column.
     */
    private val SUPPORTED = setOf(
      ObjectKind.SCHEMA, ObjectKind.EXTERNAL_SCHEMA, ObjectKind.TABLE,
      ObjectKind.VIEW, ObjectKind.ROUTINE, ObjectKind.SCRIPT, ObjectKind.USER, ObjectKind.ROLE,
      ObjectKind.CONNECTION, ObjectKind.COLUMN, ObjectKind.KEY, ObjectKind.FOREIGN_KEY
    )

    /**
     * A column is droppable only within a table: the first kind in context must be TABLE, and an
     * empty context counts as TABLE, so [VIEW] gives false and [] gives true. Every other kind is
     * checked against SUPPORTED, whose COLUMN entry is never consulted because the first branch
     * handles columns.
     */
    fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>): Boolean =
      if (kind == ObjectKind.COLUMN) {
        (context.firstOrNull() ?: ObjectKind.TABLE) == ObjectKind.TABLE
      } else {
        kind in SUPPORTED
      }
  }
}
