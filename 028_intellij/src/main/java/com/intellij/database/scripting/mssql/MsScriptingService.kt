/*
 * Supplies the SQL Server form of the T-SQL scripting service: the service hands each script
 * category to an MS-specific creating, enable/disable or drop generator built on the shared
 * context. The nested provider builds the service from a generic model, reports per-kind script
 * versions from its PerObjectVersion table and tells which category and kind pairs it supports.
 */
package com.intellij.database.scripting.mssql

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.mssql.MsDatabase
import com.intellij.database.model.mssql.MsModel
import com.intellij.database.model.mssql.MsSchema
import com.intellij.database.scripting.AbstractCodeGenerator
import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.ScriptCategory

class MsScriptingService(model: MsModel, database: MsDatabase) :
  TsqlScriptingService<MsModel, MsDatabase, MsSchema>(model, database) {

  override fun createCreatingGenerator(category: ScriptCategory): AbstractCodeGenerator = MsCreatingGenerator(context, category)

  override fun createEnableDisableGenerator(category: ScriptCategory): AbstractCodeGenerator = MsEnableDisableGenerator(context, category)

  override fun createDropGenerator(category: ScriptCategory): AbstractCodeGenerator = MsDropGenerator(context, category)

  object PROVIDER : AbstractScriptingService.Provider {
    // Both arguments are cast as they come, so a model of another dialect or a null database fails
    // here with an exception.
    override fun create(model: BasicModel, database: BasicDatabase?) = MsScriptingService(model as MsModel, database as MsDatabase)

    override fun scriptingVersion(kind: ObjectKind) = VERSION.get(kind)

    private val VERSION = PerObjectVersion()

    // Only complete drops are filtered, by MsDropGenerator.canDrop with the kind and its context;
    // every other category is reported as supported for any kind.
    override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>) =
      when (category) {
        ScriptCategory.DROP_COMPLETE -> MsDropGenerator.canDrop(kind, context)
        else -> true
      }
  }
}
