/*
 * Writes a create trigger statement with the event text from makeTriggerEventString, the target
 * table, an optional for each row clause, and a call to the routine with empty parentheses.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.TrigTurn
import com.intellij.database.model.postgres.PostgresTrigger
import com.intellij.database.scripting.makeTriggerEventString

private class CreateTriggerBlock(
  private val generator: PgCreatingGenerator, private val triggerName: String, private val trigger: PostgresTrigger, private val tableName: String,
  private val routineName: String,
) : Runnable {

  override fun run() {
    generator.builder.phrase("create trigger", triggerName)
    generator.builder.indent {
      val ev = makeTriggerEventString(trigger)
      generator.builder.append(ev)
      generator.builder.append("on $tableName")
      when (trigger.turn) {
        // Any other turn adds no clause, so PostgreSQL creates the trigger at statement level.
        TrigTurn.BEFORE_ROW, TrigTurn.AFTER_ROW, TrigTurn.INSTEAD_OF -> generator.builder.append("for each row")
        else -> {}
      }
      generator.builder.append("execute procedure $routineName()")
    }
  }
}
