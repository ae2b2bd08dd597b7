/*
 * Registers the generic scripting service for databases reported as an unknown RDBMS, supplying
 * the generic creating and drop generators as factories and filtering which drop scripts are
 * offered.
 */
package com.intellij.database.scripting.generic

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import org.jetbrains.dekaf.jdbc.UnknownDatabase

object GenericScriptingService : AbstractScriptingService(UnknownDatabase.RDBMS) {

  /**
   * A fresh PerObjectVersion with default construction is held by this singleton.
   */
  override val VERSION: PerObjectVersion = PerObjectVersion()

  /**
   * Each call builds a new generator for the given context and task.
   */
  override fun createCreatingGenerator(context : ScriptingContext, task : ScriptingTask) : BaseCreatingGenerator =
    GenericCreatingGenerator(context, task)

  override fun createDropGenerator(context : ScriptingContext, task : ScriptingTask) : BaseDropGenerator =
    GenericDropGenerator(context, task)

  override fun isSupported(category : ScriptCategory, kind : ObjectKind, context : Iterable<ObjectKind>) : Boolean {
    return when(category) {
      // Only complete drop scripts are filtered by kind and parent; every other category reports
      // true for any kind and context.
      ScriptCategory.DROP_COMPLETE -> GenericDropGenerator.canDrop(kind, context)
      else -> true
    }
  }
}
