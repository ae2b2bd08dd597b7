/*
 * Registers the HSQL generators with the shared scripting service and limits which objects may be
 * fully dropped. Alter generators are assembled from a creating generator and a drop generator
 * built for the same context and task.
 */
package com.intellij.database.scripting.hsql

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.model.hsql.HsqlDB
import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

object HsqlScriptingService : AbstractScriptingService(HsqlDB.RDBMS) {
  override val VERSION = PerObjectVersion()

  override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask): HsqlCreatingGenerator = HsqlCreatingGenerator(context, task)

  override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask): HsqlDropGenerator = HsqlDropGenerator(context, task)

  override fun createAlterGenerator(context: ScriptingContext, task: ScriptingAlterTask): HsqlAlterGenerator {
    // The alter task is also passed as the plain task to both helper generators, so all three
    // share one context and task.
    return HsqlAlterGenerator(context, task, createCreatingGenerator(context, task), createDropGenerator(context, task))
  }

  /**
   * Only DROP_COMPLETE is checked, through HsqlDropGenerator.canDrop; every other category reports
   * true for any kind and context.
   */
  override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
    return when (category) {
      ScriptCategory.DROP_COMPLETE -> HsqlDropGenerator.canDrop(kind, context)
      else -> true
    }
  }
}
