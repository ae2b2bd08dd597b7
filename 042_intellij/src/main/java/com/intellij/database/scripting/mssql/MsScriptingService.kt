/*
 * Singleton that plugs the SQL Server dialect into the T-SQL scripting service by building the
 * create, drop, alter and enable/disable generators for a given context and task, and by reporting
 * which script categories apply to an object kind. The alter generator gets its own newly built
 * creating and dropping generators for the same context and task.
 */
package com.intellij.database.scripting.mssql

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.scripting.AbstractCodeGenerator
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import org.jetbrains.dekaf.Mssql

object MsScriptingService : TsqlScriptingService(Mssql.RDBMS) {
  /**
   * One PerObjectVersion instance lives as long as this object and is what VERSION returns.
   */
  private val version = PerObjectVersion()

  override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask): MsCreatingGenerator =
    MsCreatingGenerator(context, task)

  override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask): MsDropGenerator =
    MsDropGenerator(context, task)

  override fun createAlterGenerator(context: ScriptingContext, task: ScriptingAlterTask): MsAlterGenerator {
    return MsAlterGenerator(context, task, createCreatingGenerator(context, task), createDropGenerator(context, task))
  }

  override fun createEnableDisableGenerator(context: ScriptingContext, task: ScriptingTask): AbstractCodeGenerator = MsEnableDisableGenerator(context, task)
  override val VERSION get() = version
  override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
    return when (category) {
      // Only complete drops are filtered, by passing the kind and its context kinds to
      // MsDropGenerator.canDrop; every other category is reported as supported.
      ScriptCategory.DROP_COMPLETE -> MsDropGenerator.canDrop(kind, context)
      else -> true
    }
  }
}
