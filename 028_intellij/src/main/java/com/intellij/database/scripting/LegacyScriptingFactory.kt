/*
 * Adapts LegacyScriptingService to the ScriptingFactory interface: capability and version queries
 * are answered without a service instance, and createScriptingService builds one bound to the
 * given model and optional database.
 */
package com.intellij.database.scripting

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicModel
import org.jetbrains.dekaf.Rdbms

internal class LegacyScriptingFactory : ScriptingFactory {
  /**
   * Create categories are accepted for any dialect and kind; only complete drop asks the
   * dialect-specific check, and every other category is rejected.
   */
  override fun isSupported(category: ScriptCategory, rdbms: Rdbms, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean = when (category) {
    ScriptCategory.DROP_COMPLETE -> LegacyScriptingService.canDrop(rdbms, kind, context)
    ScriptCategory.CREATE_DEFINITION,
    ScriptCategory.CREATE_BEFORE_IMPORT,
    ScriptCategory.CREATE_AFTER_IMPORT,
    ScriptCategory.CREATE_COMPLETE,
    -> true
    else -> false
  }

  override fun isRefactoringSupported(rdbms: Rdbms, kind: ObjectKind): Boolean = false

  /**
   * Yields 0 when no version is found for the kind.
   */
  override fun getCurrentScriptingVersion(rdbms: Rdbms, kind: ObjectKind): Int = LegacyScriptingService.VERSIONS[rdbms]?.get(kind) ?: 0

  override fun createScriptingService(model: BasicModel, database: BasicDatabase?): LegacyScriptingService {
    return LegacyScriptingService(model, database)
  }
}
