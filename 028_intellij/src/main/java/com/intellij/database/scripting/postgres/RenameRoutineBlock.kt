/*
 * Writes alter function with the old routine's scoped name and argument list, using an empty list
 * when that is null, and renames it to the new escaped name.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.postgres.PostgresRoutine

private class RenameRoutineBlock(
  private val generator: PgRefactoringGenerator, private val from: PostgresRoutine, private val to: PostgresRoutine,
) : Runnable {

  override fun run() {
    generator.builder.append("alter function ${generator.currentScopeName(from)}(${from.argumentsDefinition ?: ""}) rename to ${generator.getScr(to.name)}")
  }
}
