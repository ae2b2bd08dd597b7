package com.intellij.database.scripting.mssql

import com.intellij.database.scripting.AbstractScriptingService
import org.jetbrains.dekaf.Rdbms

/**
 * The scripting service of a Transact-SQL dialect.
 */
abstract class TsqlScriptingService(rdbms: Rdbms) : AbstractScriptingService(rdbms)
