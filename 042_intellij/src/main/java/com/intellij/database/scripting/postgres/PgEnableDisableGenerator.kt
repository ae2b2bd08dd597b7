/*
 * Produces Postgres statements that enable or disable triggers and rules on their owning table,
 * view or materialized view. makeEnableDisableOperation sends rules to a branch that builds a node
 * only when the CONSIDER_RULES option is on, and passes every other element to the base class.
 * generateEnableDisableForTrigger then writes one alter phrase per element inside coding. It
 * writes nothing when the owner or the element is of a kind it does not handle.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicLikeTable
import com.intellij.database.model.basic.BasicTrigger
import com.intellij.database.model.postgres.PostgresMatView
import com.intellij.database.model.postgres.PostgresRule
import com.intellij.database.model.postgres.PostgresTable
import com.intellij.database.model.postgres.PostgresTrigger
import com.intellij.database.model.postgres.PostgresView
import com.intellij.database.scripting.BaseEnableDisableGenerator
import com.intellij.database.scripting.Operation
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingOptionStatic
import com.intellij.database.scripting.ScriptingTask

class PgEnableDisableGenerator(context: ScriptingContext, task: ScriptingTask) : BaseEnableDisableGenerator(context, task) {

  /**
   * Rules are handled here because they are checked before the base class sees them.
   */
  override fun makeEnableDisableOperation(element: BasicElement, root: Operation): Operation? {
    return if (element is PostgresRule) {
      makeEnableDisableRule(element, root)
    }
    else {
      super.makeEnableDisableOperation(element, root)
    }
  }

  private fun makeEnableDisableRule(rule: PostgresRule, root: Operation): Operation? {
    // With CONSIDER_RULES off, rules produce no operation at all (null), so they are left out of
    // the script.
    return if (context.options.get(ScriptingOptionStatic.CONSIDER_RULES)) {
      // The rule node's generator is generateTrigger, so rules share the trigger path and end up
      // in generateEnableDisableForTrigger, which tells them apart by type.
      makeEnableDisableNode(rule, root) { generateTrigger(it) }
    }
    else {
      null
    }
  }

  override fun generateEnableDisableForTrigger(trigger: BasicTrigger) {
    // A trigger without an owning table-like object produces no output.
    val table: BasicLikeTable = trigger.likeTable ?: return
    val tableName = currentScopeName(table)

    val triggerName = naming.nameToScript(trigger.name)

    // The "if exists" guard is added only when disabling constraints with the IF_EXISTS option on;
    // otherwise the value is null.
    val ifExists = if (category == ScriptCategory.DISABLE_CONSTRAINTS && context.options.get(ScriptingOptionStatic.IF_EXISTS)) "if exists" else null

    // Any owner other than a table, materialized view or view ends generation silently.
    val tabletype = when (table) {
      is PostgresTable -> "table"
      is PostgresMatView -> "materialized view"
      is PostgresView -> "view"
      else -> return
    }

    val operationType = when (trigger) {
      is PostgresRule -> "rule"
      is PostgresTrigger -> "trigger"
      else -> return
    }

    coding {
      // For example, trigger t on table s.tab with the guard gives: alter table if exists s.tab,
      // then actionWord, then trigger t.
      builder.phrase("alter", tabletype, ifExists, tableName, actionWord, operationType, triggerName)
    }
  }
}
