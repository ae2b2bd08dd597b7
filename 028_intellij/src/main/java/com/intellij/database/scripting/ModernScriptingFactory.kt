/*
 * Routes capability checks, scripting versions and service creation to the per-RDBMS provider from
 * getProvider, except refactoring support, which only Postgres reports through
 * PostgresScriptingService.
 */
package com.intellij.database.scripting

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicMultiDatabaseRoot
import com.intellij.database.scripting.postgres.PostgresScriptingService
import org.jetbrains.dekaf.Postgres
import org.jetbrains.dekaf.Rdbms

internal class ModernScriptingFactory : ScriptingFactory {
  override fun isSupported(category: ScriptCategory, rdbms: Rdbms, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
    return getProvider(rdbms).isSupported(category, kind, context)
  }

  override fun isRefactoringSupported(rdbms: Rdbms, kind: ObjectKind): Boolean {
    return rdbms == Postgres.RDBMS && PostgresScriptingService.isRefactoringSupported(kind)
  }

  override fun getCurrentScriptingVersion(rdbms: Rdbms, kind: ObjectKind): Int {
    return getProvider(rdbms).scriptingVersion(kind)
  }

  override fun createScriptingService(model: BasicModel, database: BasicDatabase?): ScriptingService {
    // Takes the given database, then the root's current one, then the first database of a
    // multi-database root; the cast throws for other roots, and first() throws when there are no
    // databases.
    val db = database ?: model.root.currentDatabase ?: ((model.root as BasicMultiDatabaseRoot).databases.first() as BasicDatabase)
    // The new service is initialized before it is returned.
    return getProvider(model.rdbms).create(model, db).also { it.init() }
  }
}
