/*
 * Maps each engine identifier to the singleton service that builds its scripts, and every query in
 * ScriptingFactoryImpl passes through this lookup. The JvmName annotation fixes the class name
 * under which Java code sees the top-level function.
 */
@file:JvmName("ScriptingFactoryImplKt")

package com.intellij.database.scripting

import com.intellij.database.model.db2.Db2
import com.intellij.database.model.derby.Derby
import com.intellij.database.model.hsql.HsqlDB
import com.intellij.database.scripting.db2.Db2ScriptingService
import com.intellij.database.scripting.derby.DerbyScriptingService
import com.intellij.database.scripting.exasol.ExasolScriptingService
import com.intellij.database.scripting.generic.GenericScriptingService
import com.intellij.database.scripting.h2.H2ScriptingService
import com.intellij.database.scripting.hsql.HsqlScriptingService
import com.intellij.database.scripting.mssql.MsScriptingService
import com.intellij.database.scripting.mysql.MysqlScriptingService
import com.intellij.database.scripting.oracle.OraScriptingService
import com.intellij.database.scripting.postgres.PostgresScriptingService
import com.intellij.database.scripting.redshift.RedshiftScriptingService
import com.intellij.database.scripting.sqlite.SqliteScriptingService
import com.intellij.database.scripting.sybase.SybaseScriptingService
import org.jetbrains.dekaf.Exasol
import org.jetbrains.dekaf.H2db
import org.jetbrains.dekaf.Mssql
import org.jetbrains.dekaf.Mysql
import org.jetbrains.dekaf.Oracle
import org.jetbrains.dekaf.Postgres
import org.jetbrains.dekaf.Rdbms
import org.jetbrains.dekaf.Redshift
import org.jetbrains.dekaf.Sqlite
import org.jetbrains.dekaf.Sybase

/**
 * Each branch compares this engine for equality against an engine's RDBMS constant, in order, and
 * the first match wins. An engine with no branch falls through to GenericScriptingService instead
 * of failing, so supporting a new engine with its own service means adding a branch here. Being
 * internal, this lookup is visible only within its module.
 */
internal fun Rdbms.getScriptingService(): AbstractScriptingService = when (this) {
  Oracle.RDBMS -> OraScriptingService
  Postgres.RDBMS -> PostgresScriptingService
  Redshift.RDBMS -> RedshiftScriptingService
  Sqlite.RDBMS  -> SqliteScriptingService
  Exasol.RDBMS  -> ExasolScriptingService
  Db2.RDBMS -> Db2ScriptingService
  Derby.RDBMS -> DerbyScriptingService
  H2db.RDBMS -> H2ScriptingService
  HsqlDB.RDBMS -> HsqlScriptingService
  Mssql.RDBMS -> MsScriptingService
  Sybase.RDBMS -> SybaseScriptingService
  Mysql.RDBMS -> MysqlScriptingService
  else -> GenericScriptingService
}
