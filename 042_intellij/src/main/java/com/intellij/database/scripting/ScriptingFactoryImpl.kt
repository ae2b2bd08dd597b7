/*
 * Implements the factory by looking up the engine's scripting service with getScriptingService and
 * forwarding each query to it; refactoring support is handled separately.
 */
package com.intellij.database.scripting

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.scripting.postgres.PostgresScriptingService
import org.jetbrains.dekaf.Postgres
import org.jetbrains.dekaf.Rdbms

class ScriptingFactoryImpl : ScriptingFactory {
  override fun isSupported(category: ScriptCategory, rdbms: Rdbms, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean =
    rdbms.getScriptingService().isSupported(category, kind, context)
  override fun isRefactoringSupported(rdbms: Rdbms, kind: ObjectKind) =
    when (rdbms) {
      // Only Postgres is asked about refactoring; every other engine reports false whatever the
      // kind.
      Postgres.RDBMS -> PostgresScriptingService.isRefactoringSupported(kind)
      else -> false
    }
  override fun getCurrentScriptingVersion(rdbms: Rdbms, kind: ObjectKind): Int = rdbms.getScriptingService().scriptingVersion(kind)
  override fun createScriptingService(model: BasicModel): ScriptingService {
    // The service follows the model's own engine, so a model of an unlisted engine gets the
    // generic service.
    return model.rdbms.getScriptingService()
  }
}
