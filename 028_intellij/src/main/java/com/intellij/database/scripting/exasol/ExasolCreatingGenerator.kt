/*
 * Turns Exasol model elements into SQL creation text. generateElement picks a private builder by
 * the element's runtime type. Each builder runs inside coding and writes to the shared builder.
 * Kinds it does not match go to the base generator. Tables get an extra distribute-by item, and
 * column specs may gain an identity clause. Scripts and routines reuse their stored source text
 * instead of rebuilding it.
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
import com.intellij.database.scripting.CompositeText
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingOptionStatic

class ExasolCreatingGenerator(context: ScriptingContext, category: ScriptCategory) : BaseCreatingGenerator(context, category) {
  override fun generateElement(element: BasicElement) {
    when (element) {
      is ExasolScript -> generateScript(element)
      is ExasolRoutine -> generateFunction(element)
      is ExasolUser -> generateUser(element)
      is ExasolRole -> generateRole(element)
      is ExasolConnection -> generateConnection(element)
      is ExasolVirtualSchema -> generateVirtualSchema(element)

      else -> super.generateElement(element)
    }
  }

  private fun generateVirtualSchema(schema: ExasolVirtualSchema) = coding {
    // A missing adapter schema or name becomes "???", so a schema with neither still yields "using
    // ???.???".
    val aSc = schema.adapterSchema?.let { it.scr } ?: "???"
    val aName = schema.adapterName?.let { it.scr } ?: "???"
    val props = schema.properties

    // "with" is passed only when there are properties, which then follow indented, one name =
    // quoted value per phrase.
    builder.phrase("create virtual schema", ifNotExists(ObjectKind.SCHEMA), schema.name.scr, "using",
                   "${aSc}.${aName}", if (props.isEmpty()) null else "with")

    if (props.isNotEmpty()) builder.ind {
      props.forEach {
        builder.phrase(it.name, "=", it.value.sqlString)
      }
    }
  }

  private fun generateConnection(connection: ExasolConnection) = coding {
    // A null connection string falls back to an empty string before quoting, so the "to" clause is
    // still a quoted literal.
    builder += "" + createOrReplace(ObjectKind.CONNECTION) + " connection ${connection.name.scr} to ${(connection.connectionString ?: "").sqlString}"
    connection.user?.let {
      // The fixed token password_unavailable is written where a password would go, as in
      // generateUser.
      builder += " user ${it.sqlString} identified by password_unavailable"
    }
  }

  private fun generateUser(user: ExasolUser) = coding {
    builder += "create user ${user.name.scr} identified by password_unavailable"
  }

  private fun generateRole(role: ExasolRole) = coding {
    builder += "create role ${role.name.scr}"
  }

  private fun generateFunction(routine: ExasolRoutine) = coding {
    // Only the create-or-replace prefix is generated here; the rest comes verbatim from
    // originalSourceText.
    builder += "" + createOrReplace(ObjectKind.ROUTINE) + " "
    builder.append(routine.originalSourceText, CompositeText.Kind.ORIGINAL_TEXT)
  }

  private fun generateScript(script: ExasolScript) = coding {
    builder.append(script.originalSourceText, CompositeText.Kind.ORIGINAL_TEXT)
    // The script text is followed by "/", tagged as an SQL delimiter.
    builder.append("/", CompositeText.Kind.SQL_DELIMITER, false)
  }

  override fun generateAdditionalTableItems(table: BasicTable) {
    when (table) {
      is ExasolTable -> {
        // columns marked as distribution keys form the "distribute by" clause
        val distKey = table.columns.jbi().filter {
          it.isDistKey
        }.joinToString(transform = { it.name })
        // Names join with ", ", so distribution-key columns A and B give "distribute by A, B,";
        // with no such column nothing is appended.
        if (distKey.isNotEmpty()) {
          builder.append("distribute by ${distKey},")
        }
      }
    }
  }

  override fun makeNormalColumnSpecification(column: BasicLikeColumn): String? =
    super.makeNormalColumnSpecification(column).let {
      // A null base spec stays null, as does a non-table column or one without a next sequence
      // value; otherwise, with next 100, the option on gives " identity(100)" and off gives "
      // identity".
      if (it == null) it
      else (column as? BasicTableColumn)?.sequenceIdentity?.next?.let { next ->
        it + (if (context.options[ScriptingOptionStatic.CONSIDER_CURRENT_SEQUENCE_VALUE]) " identity($next)" else " identity")
      } ?: it
    }

}
