/*
 * Registers the Derby scripting generators for the Derby RDBMS as a single shared object. The
 * alter generator is given its own new creating and drop generators, both built for the same
 * context and task. isSupported limits only DROP_COMPLETE scripts, through
 * DerbyDropGenerator.canDrop. Every other category reports support for any kind.
 */
package com.intellij.database.scripting.derby

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.model.derby.Derby
import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

object DerbyScriptingService : AbstractScriptingService(Derby.RDBMS) {
  override val VERSION = PerObjectVersion()
  override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask) = DerbyCreatingGenerator(context, task)
  override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask) = DerbyDropGenerator(context, task)
  override fun createAlterGenerator(context: ScriptingContext, task: ScriptingAlterTask) = DerbyAlterGenerator(context, task, createCreatingGenerator(context, task), createDropGenerator(context, task))

  /**
   * For example, DROP_COMPLETE with kind COLUMN under a VIEW context gives false, while any other
   * category gives true.
   */
  override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>) = when (category) {
    ScriptCategory.DROP_COMPLETE -> DerbyDropGenerator.canDrop(kind, context)
    else -> true
  }
}
