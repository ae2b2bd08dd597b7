package com.intellij.database.scripting.postgres

import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import org.jetbrains.dekaf.Rdbms

/**
 * The service of PostgreSQL and the databases built on it: their creating and drop generators are
 * the Postgres ones, and the alter generator works through them.
 */
abstract class PostgresBaseScriptingService(rdbms: Rdbms) : AbstractScriptingService(rdbms) {
  abstract override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask): PostgresBaseCreatingGenerator

  abstract override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask): PostgresBaseDropGenerator

  override fun createAlterGenerator(context: ScriptingContext, task: ScriptingAlterTask): PostgresBaseAlterGenerator =
    PostgresBaseAlterGenerator(context, task, createCreatingGenerator(context, task), createDropGenerator(context, task))
}
