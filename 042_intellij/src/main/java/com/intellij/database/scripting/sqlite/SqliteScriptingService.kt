/*
 * Plugs SQLite's drop, creating and alter generators into AbstractScriptingService as a single
 * shared object. Each factory call builds a new generator from the given context and task.
 * isSupported restricts only complete drops, deferring to SqliteDropGenerator.canDrop.
 */
package com.intellij.database.scripting.sqlite

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import org.jetbrains.dekaf.Sqlite

object SqliteScriptingService : AbstractScriptingService(Sqlite.RDBMS) {
  override val VERSION = PerObjectVersion()

  override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask): SqliteCreatingGenerator {
    return SqliteCreatingGenerator(context, task)
  }

  override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask): SqliteDropGenerator {
    return SqliteDropGenerator(context, task)
  }

  override fun createAlterGenerator(context: ScriptingContext, task: ScriptingAlterTask): SqliteAlterGenerator {
    // The alter task is also passed as a plain ScriptingTask, so each alter generator gets its own
    // fresh creating and drop generators built from the same context.
    return SqliteAlterGenerator(context, task, createCreatingGenerator(context, task), createDropGenerator(context, task))
  }

  override fun isSupported(category: ScriptCategory,
                           kind: ObjectKind,
                           context: Iterable<ObjectKind>): Boolean {
    // Only DROP_COMPLETE is filtered, so any other category reports every kind as supported. For
    // example, DROP_COMPLETE with INDEX is true, and with a kind outside SUPPORTED it is false.
    return when (category) {
      ScriptCategory.DROP_COMPLETE -> SqliteDropGenerator.canDrop(kind, context)
      else -> true
    }
  }
}
