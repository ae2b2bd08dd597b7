/*
 * Acts as the single DB2 entry point that hands out creating, drop and alter generators for a
 * scripting context and task. The alter generator is assembled from a fresh creating generator and
 * a fresh drop generator built for the same context and task. Support checks only limit complete
 * drops, which are delegated to the drop generator's canDrop.
 */
package com.intellij.database.scripting.db2

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.model.db2.Db2
import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

object Db2ScriptingService : AbstractScriptingService(Db2.RDBMS) {
  override val VERSION: PerObjectVersion = PerObjectVersion()

  override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask): Db2CreatingGenerator {
    return Db2CreatingGenerator(context, task)
  }

  override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask): Db2DropGenerator {
    return Db2DropGenerator(context, task)
  }

  /**
   * @return a new Alter generator for the given scripting context and task
   */
  override fun createAlterGenerator(context: ScriptingContext, task: ScriptingAlterTask): Db2AlterGenerator =
    Db2AlterGenerator(context, task, createCreatingGenerator(context, task), createDropGenerator(context, task))

  /**
   * Only DROP_COMPLETE is filtered, through Db2DropGenerator.canDrop. Every other category is
   * reported as supported for any kind and context, so callers learn nothing here about create or
   * alter limits.
   */
  override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean = when (category) {
    ScriptCategory.DROP_COMPLETE -> Db2DropGenerator.canDrop(kind, context)
    else -> true
  }
}
