package com.intellij.database.scripting.postgres

import com.intellij.database.model.ObjectKind
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * PostgreSQL's drop generator: the Postgres-based one, with the same drop rule.
 */
class PostgresDropGenerator(context: ScriptingContext, task: ScriptingTask) : PostgresBaseDropGenerator(context, task) {
  companion object {
    fun canDrop(kind: ObjectKind, context: Iterable<ObjectKind>): Boolean = PostgresBaseDropGenerator.canDrop(kind, context)
  }
}
