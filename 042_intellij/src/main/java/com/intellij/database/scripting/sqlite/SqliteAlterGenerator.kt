package com.intellij.database.scripting.sqlite

import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext

/**
 * SQLite's alter generator, creating and dropping through SQLite's generators.
 */
class SqliteAlterGenerator(
  context: ScriptingContext,
  task: ScriptingAlterTask,
  override val creator: SqliteCreatingGenerator,
  override val dropper: SqliteDropGenerator
) : BaseAlterGenerator(context, task)
