/*
 * Supplies MySQL script generators: each call builds a new creating, drop or alter generator bound
 * to the given context and task. It also limits complete drop scripts to the kinds that
 * MysqlDropGenerator.canDrop accepts.
 */
package com.intellij.database.scripting.mysql

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import org.jetbrains.dekaf.Mysql

object MysqlScriptingService : AbstractScriptingService(Mysql.RDBMS) {
  override val VERSION: PerObjectVersion = PerObjectVersion()

  override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask): MysqlCreatingGenerator {
    return MysqlCreatingGenerator(context, task)
  }

  override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask): MysqlDropGenerator {
    return MysqlDropGenerator(context, task)
  }

  override fun createAlterGenerator(context: ScriptingContext, task: ScriptingAlterTask): MysqlAlterGenerator {
    // The alter generator receives its own freshly built creating and drop generators, made from
    // the same context and task.
    return MysqlAlterGenerator(context, task, createCreatingGenerator(context, task), createDropGenerator(context, task))
  }

  /**
   * Only DROP_COMPLETE is filtered, by passing the same kind and context to canDrop; every other
   * category is reported as supported for any kind.
   */
  override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
    return when(category) {
      ScriptCategory.DROP_COMPLETE -> MysqlDropGenerator.canDrop(kind, context)
      else -> true
    }
  }
}
