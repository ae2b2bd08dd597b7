package com.intellij.database.scripting.postgres

import com.intellij.database.scripting.BaseExecuteGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Calls routines of PostgreSQL and the databases built on it, as the base generator does.
 */
open class PostgresBaseExecuteGenerator(context: ScriptingContext, task: ScriptingTask) : BaseExecuteGenerator(context, task)
