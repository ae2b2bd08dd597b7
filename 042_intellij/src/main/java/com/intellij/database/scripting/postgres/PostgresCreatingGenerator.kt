package com.intellij.database.scripting.postgres

import com.intellij.database.model.postgresbase.PostgresBaseRoutine
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * PostgreSQL's creating generator. The model gives no volatility of a routine, so none is written.
 */
class PostgresCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : PostgresBaseCreatingGenerator(context, task) {
  override fun getVolatilityKind(f: PostgresBaseRoutine): String? = null
}
