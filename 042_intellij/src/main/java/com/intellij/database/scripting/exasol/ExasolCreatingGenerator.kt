/*
 * Builds Exasol CREATE statements for database model elements on top of a base creating generator.
 * createProducer picks an inner producer by element type, and each producer writes its statement
 * through the shared builder inside a coding block. Elements that match none of the Exasol types
 * go to the base generator. The class also adds a distribution clause to table bodies and an
 * identity suffix to sequence-backed columns.
 */
package com.intellij.database.scripting.exasol

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.basic.BasicTableColumn
import com.intellij.database.model.exasol.ExasolConnection
import com.intellij.database.model.exasol.ExasolRole
import com.intellij.database.model.exasol.ExasolRoutine
import com.intellij.database.model.exasol.ExasolScript
import com.intellij.database.model.exasol.ExasolTable
import com.intellij.database.model.exasol.ExasolUser
import com.intellij.database.model.exasol.ExasolVirtualSchema
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.CodeTextBuilder
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingOptionStatic
import com.intellij.database.scripting.ScriptingTask
import com.intellij.database.scripting.phrase

class ExasolCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : BaseCreatingGenerator(context, task) {
  override fun createProducer(element: BasicElement): CreateProducer<*> {
    // The first matching branch wins, so only elements that match none of the six Exasol types
    // reach the base implementation.
    when (element) {
      is ExasolScript -> return ExaCreateScript(element)
      is ExasolRoutine -> return ExaCreateRoutine(element)
      is ExasolUser -> return ExaCreateUser(element)
      is ExasolRole -> return ExaCreateRole(element)
      is ExasolConnection -> return ExaCreateConnection(element)
      is ExasolVirtualSchema -> return ExaCreateVirtualSchema(element)
      else -> return super.createProducer(element)
    }
  }

  override fun generateAdditionalTableItems(table: BasicTable) {
    if (table is ExasolTable) {
      // Names of distribution-key columns are quoted with scr and joined with ", ", so flagged
      // columns a and b produce "distribute by a, b,".
      val distributionCols = table.columns.jbi().filter { it.isDistKey }.joinToString { it.name.scr }
      if (distributionCols.isNotEmpty()) {
        builder.append("distribute by $distributionCols,")
      }
    }
  }

  override fun makeNormalColumnSpecification(column: BasicLikeColumn): String? {
    val spec = super.makeNormalColumnSpecification(column)
    // This is null unless the column is a table column with a sequence identity that has a next
    // value.
    val currentSequenceValue = (column as? BasicTableColumn)?.sequenceIdentity?.next
    return when {
      // If the base produced no spec or there is no sequence value, the base result is returned
      // unchanged.
      spec == null || currentSequenceValue == null -> spec
      // With this option on, the next value is embedded, so a next value of 42 turns "id int" into
      // "id int identity(42)".
      context.options.get(ScriptingOptionStatic.CONSIDER_CURRENT_SEQUENCE_VALUE) -> "$spec identity($currentSequenceValue)"
      else -> "$spec identity"
    }
  }

  // Appends the text, or a "???" placeholder flagged with the given error when the text is missing
  private inline fun CodeTextBuilder.appendOrErr(text: String?, eoln: Boolean = false, error: () -> String) {
    // Because the function is inline, the error lambda runs only when the text is null.
    if (text == null) append("???", eoln = eoln, error = error())
    else append(text, eoln = eoln)
  }

  private inner class ExaCreateScript(element: ExasolScript) : CreateProducer<ExasolScript>(element) {
    override fun produce() = coding { createScriptBody(this) }
  }

  private inner class ExaCreateRoutine(element: ExasolRoutine) : CreateProducer<ExasolRoutine>(element) {
    override fun produce() = coding { createRoutineBody(this) }
  }

  private inner class ExaCreateUser(element: ExasolUser) : CreateProducer<ExasolUser>(element) {
    override fun produce() {
      coding {
        // The identified-by clause is fixed text and is not taken from the element.
        builder.append("create user ${element.name.scr} identified by password_unavailable")
      }
    }
  }

  private inner class ExaCreateRole(element: ExasolRole) : CreateProducer<ExasolRole>(element) {
    override fun produce() {
      coding {
        builder.append("create role ${element.name.scr}")
      }
    }
  }

  private inner class ExaCreateConnection(element: ExasolConnection) : CreateProducer<ExasolConnection>(element) {
    override fun produce() {
      coding {
        // A missing connection string is written as a quoted empty string literal.
        builder.append("${createOrReplace(ObjectKind.CONNECTION)} connection ${element.name.scr} to ${(element.connectionString ?: "").sqlString}")
        // The user clause is added only when the element has a user.
        element.user?.let { builder.append(" user ${it.sqlString} identified by password_unavailable") }
      }
    }
  }

  private inner class ExaCreateVirtualSchema(element: ExasolVirtualSchema) : CreateProducer<ExasolVirtualSchema>(element) {
    override fun produce() {
      val schema = element
      return coding {
        with(builder) {
          // The adapter schema and the adapter name follow "using " on the same line, joined by a
          // dot. Each one is replaced by a flagged placeholder when it is missing.
          append(com.intellij.database.scripting.phrase("create virtual schema", ifNotExists(ObjectKind.SCHEMA), schema.name.scr, "using "), eoln = false)
          appendOrErr(schema.adapterSchema?.let { it.scr }) { "no adapter schema" }
          append(".", eoln = false)
          appendOrErr(schema.adapterName?.let { it.scr }) { "no adapter script" }
          val props = schema.properties
          // " with" and the indented property lines are written only when the schema has
          // properties.
          append(if (props.isEmpty()) null else " with")
          if (props.isNotEmpty()) indent {
            for (p in props) {
              // Each property is written as name = value, with the value quoted as an SQL string
              // literal.
              builder.phrase(p.name, "=", p.value.sqlString)
            }
          }
        }
      }
    }
  }
}
