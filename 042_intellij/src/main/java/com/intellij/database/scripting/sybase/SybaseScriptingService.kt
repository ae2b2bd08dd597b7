/*
 * Registers the Sybase generators with the shared scripting service and limits which complete drop
 * scripts are offered. The alter generator receives a newly made creating generator and drop
 * generator, both built from the same context and alter task.
 */
package com.intellij.database.scripting.sybase

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import org.jetbrains.dekaf.Sybase

object SybaseScriptingService : AbstractScriptingService(Sybase.RDBMS) {
  override val VERSION = PerObjectVersion()

  override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask) = SybaseCreatingGenerator(context, task)

  override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask) = SybaseDropGenerator(context, task)

  override fun createAlterGenerator(context: ScriptingContext, task: ScriptingAlterTask) =
    SybaseAlterGenerator(context, task, createCreatingGenerator(context, task), createDropGenerator(context, task))

  /**
   * Only DROP_COMPLETE is checked, through SybaseDropGenerator.canDrop. Every other category is
   * reported as supported for any kind and context.
   */
  override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
    return when (category) {
      ScriptCategory.DROP_COMPLETE -> SybaseDropGenerator.canDrop(kind, context)
      else -> true
    }
  }
}
