/*
 * Supplies the Redshift scripting service on top of the shared Postgres base, overriding only the
 * creating and drop generators and the support check. Generator factories not overridden here are
 * inherited from the base class.
 */
package com.intellij.database.scripting.redshift

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import com.intellij.database.scripting.postgres.PostgresBaseScriptingService
import org.jetbrains.dekaf.Redshift

object RedshiftScriptingService : PostgresBaseScriptingService(Redshift.RDBMS) {
  override val VERSION: PerObjectVersion = PerObjectVersion()

  override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask) = RedshiftCreatingGenerator(context, task)

  override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask): RedshiftDropGenerator = RedshiftDropGenerator(context, task)

  /**
   * For complete drops the Redshift canDrop also accepts USER, FOREIGN_TABLE and EXTERNAL_SCHEMA;
   * every other category is always supported.
   */
  override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean = when (category) {
    ScriptCategory.DROP_COMPLETE -> RedshiftDropGenerator.canDrop(kind, context)
    else -> true
  }
}
