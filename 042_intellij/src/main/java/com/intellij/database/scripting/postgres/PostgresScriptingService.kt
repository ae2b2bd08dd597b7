/*
 * Supplies the Postgres scripting service, whose factory methods each wrap the given context and
 * task in a Postgres-specific generator for creating, enabling or disabling, executing or dropping
 * objects. Support checks reject kinds only for complete-drop scripts, where the drop generator's
 * canDrop decides using the kind and its surrounding kinds. Refactoring support is a separate
 * check limited to routines.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.scripting.AbstractCodeGenerator
import com.intellij.database.scripting.BaseEnableDisableGenerator
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import org.jetbrains.dekaf.Postgres

object PostgresScriptingService : PostgresBaseScriptingService(Postgres.RDBMS) {
  /**
   * A fresh PerObjectVersion instance held by this singleton.
   */
  override val VERSION: PerObjectVersion = PerObjectVersion()

  override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask): PostgresCreatingGenerator =
    PostgresCreatingGenerator(context, task)

  override fun createEnableDisableGenerator(context: ScriptingContext, task: ScriptingTask): BaseEnableDisableGenerator =
    PgEnableDisableGenerator(context, task)

  override fun createExecuteGenerator(context: ScriptingContext, task: ScriptingTask): AbstractCodeGenerator =
    PostgresBaseExecuteGenerator(context, task)

  override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask) =
    PostgresDropGenerator(context, task)

  /**
   * Only ROUTINE returns true; every other kind, including other code objects, returns false.
   */
  fun isRefactoringSupported(kind: ObjectKind): Boolean =
    kind == ObjectKind.ROUTINE

  /**
   * Every category except DROP_COMPLETE is reported as supported for any kind and context.
   */
  override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean = when (category) {
    ScriptCategory.DROP_COMPLETE -> PostgresDropGenerator.canDrop(kind, context)
    else -> true
  }
}
