/*
 * Selects the scripting implementation for a database engine. getCurrentScriptingVersion compares
 * the Rdbms value and reads the matching service's version table, with the generic table as a
 * fallback. createScriptingService instead tests the model's class, resolves the target database,
 * constructs the matching service and initializes it before returning it. Because one method
 * compares Rdbms values and the other tests model classes, both must be updated when a new engine
 * is added.
 */
package com.intellij.database.scripting

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.mssql.MsDatabase
import com.intellij.database.model.mssql.MsModel
import com.intellij.database.model.mysql.MysqlModel
import com.intellij.database.model.oracle.OraModel
import com.intellij.database.model.postgres.PostgresDatabase
import com.intellij.database.model.postgres.PostgresModel
import com.intellij.database.model.redshift.RedshiftDatabase
import com.intellij.database.model.redshift.RedshiftModel
import com.intellij.database.model.sqlite.SqliteModel
import org.jetbrains.dekaf.Mssql
import org.jetbrains.dekaf.Mysql
import org.jetbrains.dekaf.Oracle
import org.jetbrains.dekaf.Postgres
import org.jetbrains.dekaf.Rdbms
import org.jetbrains.dekaf.Redshift
import org.jetbrains.dekaf.Sqlite

class ModernScriptingFactory : ScriptingFactory {
  override fun getCurrentScriptingVersion(rdbms: Rdbms, kind: ObjectKind): Int {
    // Checks Oracle, Postgres, Redshift, Sqlite, Mssql and Mysql in turn, and any other RDBMS uses
    // GenericScriptingService.VERSION; the chosen table is then indexed by kind.
    return if (rdbms == Oracle.RDBMS) OraScriptingService.VERSION[kind]
    else if (rdbms == Postgres.RDBMS) PostgresScriptingService.VERSION[kind]
    else if (rdbms == Redshift.RDBMS) RedshiftScriptingService.VERSION[kind]
    else if (rdbms == Sqlite.RDBMS) SqliteScriptingService.VERSION[kind]
    else if (rdbms == Mssql.RDBMS) MsScriptingService.VERSION[kind]
    else if (rdbms == Mysql.RDBMS) MysqlScriptingService.VERSION[kind]
    else GenericScriptingService.VERSION[kind]
  }

  override fun createScriptingService(model: BasicModel, database: BasicDatabase?): ScriptingService {
    // The explicit database wins, otherwise the model root's current database is used, and if
    // neither exists an IllegalArgumentException is thrown.
    val db = database ?: model.root.currentDatabase ?: throw IllegalArgumentException("Database must be current or specified explicitly")
    // The Oracle, MySQL and SQLite services receive only the model, so the resolved database is
    // not passed to them. The Postgres, Redshift and MS SQL branches cast it to their own database
    // class, and that cast throws if the database is of another type.
    val service = if (model is OraModel) OraScriptingService(model)
    else if (model is PostgresModel) PostgresScriptingService(model, db as PostgresDatabase)
    else if (model is RedshiftModel) RedshiftScriptingService(model, db as RedshiftDatabase)
    else if (model is MsModel) MsScriptingService(model, db as MsDatabase)
    else if (model is MysqlModel) MysqlScriptingService(model)
    else if (model is SqliteModel) SqliteScriptingService(model)
    else GenericScriptingService(model, db)

    // init runs on every service, whichever branch built it, before the service is returned.
    service.init()
    return service
  }

}
