/*
 * Emits SQL Server statements that turn constraint checking and triggers on or off, depending on
 * the current scripting category. Constraints become "alter table … check/nocheck constraint …"
 * statements, triggers use the inherited action word together with their owning table, and keys
 * yield no operation.
 */
package com.intellij.database.scripting.mssql

import com.intellij.database.model.basic.BasicConstraint
import com.intellij.database.model.basic.BasicKey
import com.intellij.database.model.basic.BasicTrigger
import com.intellij.database.scripting.BaseEnableDisableGenerator
import com.intellij.database.scripting.Operation
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

class MsEnableDisableGenerator(context: ScriptingContext, task: ScriptingTask) : BaseEnableDisableGenerator(context, task) {
  override fun generateEnableDisableForConstraint(constraint: BasicConstraint) {
    // Any category other than enabling or disabling constraints emits nothing and returns before
    // the table is even looked up.
    val action = when (category) {
      ScriptCategory.ENABLE_CONSTRAINTS -> "check"
      ScriptCategory.DISABLE_CONSTRAINTS -> "nocheck"
      else -> return
    }

    val table = constraint.likeTable ?: return
    val tableName = currentScopeName(table)
    val constraintName = naming.nameToScript(constraint.name)
    coding {
      builder.phrase("alter table", tableName, action, "constraint", constraintName)
    }
  }

  override fun makeEnableDisableKey(element: BasicKey, root: Operation): Operation? {
    return null
  }

  override fun generateEnableDisableForTrigger(trigger: BasicTrigger) {
    val triggerName = currentScopeName(trigger)
    // A trigger whose owning table cannot be resolved produces no statement.
    val table = trigger.likeTable?.let { currentScopeName(it) } ?: return
    coding {
      builder.phrase(actionWord, "trigger ", triggerName, "on", table)
    }
  }
}
