/*
 * Binds the shared scripting machinery to the H2 RDBMS. Each factory call builds a new H2
 * creating, drop or alter generator from the given context and task. The alter generator gets its
 * own new creating and drop generators for the same context and task. Support checks consult the
 * drop generator only for complete drops.
 */
package com.intellij.database.scripting.h2

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import org.jetbrains.dekaf.H2db

object H2ScriptingService : AbstractScriptingService(H2db.RDBMS) {
  override val VERSION = PerObjectVersion()

  override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask): H2CreatingGenerator {
    return H2CreatingGenerator(context, task)
  }

  override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask): H2DropGenerator {
    return H2DropGenerator(context, task)
  }

  override fun createAlterGenerator(context: ScriptingContext, task: ScriptingAlterTask): H2AlterGenerator {
    return H2AlterGenerator(context, task, createCreatingGenerator(context, task), createDropGenerator(context, task))
  }

  override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
    return when (category) {
      // Only DROP_COMPLETE is decided per kind by H2DropGenerator.canDrop. Every other category is
      // reported as supported for any kind.
      ScriptCategory.DROP_COMPLETE -> H2DropGenerator.canDrop(kind, context)
      else -> true
    }
  }
}
