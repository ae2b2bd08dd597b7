package com.intellij.database.scripting.redshift

import com.intellij.database.model.postgresbase.PostgresBaseRoutine
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import com.intellij.database.scripting.postgres.PostgresBaseCreatingGenerator

/**
 * Redshift's creating generator: the Postgres-based one. The model gives no volatility of a
 * routine, so none is written.
 */
class RedshiftCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : PostgresBaseCreatingGenerator(context, task) {
  override fun getVolatilityKind(f: PostgresBaseRoutine): String? = null
}
