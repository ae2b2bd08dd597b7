/*
 * Registers the Oracle scripting dialect, supplying the statement delimiter and the generators for
 * creating, dropping, altering, native definitions, refreshing materialized views and execution.
 * Each factory call builds a new generator from the given context and task.
 */
package com.intellij.database.scripting.oracle

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.scripting.AbstractCodeGenerator
import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingNativeDefinitionTask
import com.intellij.database.scripting.ScriptingTask
import org.jetbrains.dekaf.Oracle

object OraScriptingService : AbstractScriptingService(Oracle.RDBMS) {
  override val VERSION: PerObjectVersion = PerObjectVersion()
  /**
   * Statements end with a slash that stands on a line by itself.
   */
  override val statementDelimiterStr: String = "/"
  override val statementDelimiterOwnsLine: Boolean = true

  override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask): OraCreatingGenerator =
    OraCreatingGenerator(context, task)

  override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask): OraDropGenerator =
    OraDropGenerator(context, task)

  /**
   * The alter generator gets its own new creating and drop generators, built from the same context
   * and task.
   */
  override fun createAlterGenerator(context: ScriptingContext, task: ScriptingAlterTask): OraAlterGenerator =
    OraAlterGenerator(context, task, createCreatingGenerator(context, task), createDropGenerator(context, task))

  override fun createNativeDefinitionsGenerator(context: ScriptingContext,
                                                task: ScriptingNativeDefinitionTask): AbstractCodeGenerator =
    OraNativeDefinitionsGenerator(context, task)

  override fun createRefreshingGenerator(context: ScriptingContext,
                                         task: ScriptingTask): AbstractCodeGenerator =
    OraRefreshMatViewGenerator(context, task)

  override fun createExecuteGenerator(context: ScriptingContext, task: ScriptingTask): AbstractCodeGenerator =
    OraExecuteGenerator(context, task)

  /**
   * Only complete drops are checked, through OraDropGenerator.canDrop with the kind and its
   * context kinds, and every other category is reported as supported.
   */
  override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean = when (category) {
    ScriptCategory.DROP_COMPLETE -> OraDropGenerator.canDrop(kind, context)
    else -> true
  }
}
