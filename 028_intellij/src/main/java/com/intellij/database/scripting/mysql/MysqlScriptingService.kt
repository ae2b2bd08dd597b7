/*
 * Wires MySQL into the scripting framework. The service uses the model's root as its database and
 * hands creating and drop scripts to MySQL generators. The nested provider builds the service from
 * a generic model, reports per-kind script versions from a PerObjectVersion table, and limits
 * complete drops through MysqlDropGenerator.canDrop.
 */
package com.intellij.database.scripting.mysql

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.mysql.MysqlModel
import com.intellij.database.model.mysql.MysqlRoot
import com.intellij.database.model.mysql.MysqlSchema
import com.intellij.database.scripting.AbstractCodeGenerator
import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.ScriptCategory

class MysqlScriptingService(model: MysqlModel) :
  AbstractScriptingService<MysqlModel, MysqlRoot, MysqlSchema>(model, model.root) {

  override fun createCreatingGenerator(category: ScriptCategory): AbstractCodeGenerator = MysqlCreatingGenerator(context, category)

  override fun createDropGenerator(category: ScriptCategory): AbstractCodeGenerator = MysqlDropGenerator(context, category)

  object PROVIDER : AbstractScriptingService.Provider {
    // The database argument is ignored and the model is cast to MysqlModel, so a model of another
    // dialect fails here with an exception.
    override fun create(model: BasicModel, database: BasicDatabase?) = MysqlScriptingService(model as MysqlModel)

    override fun scriptingVersion(kind: ObjectKind) = VERSION.get(kind)

    // Only DROP_COMPLETE is checked per kind and context; every other category answers true.
    override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>) =
      when (category) {
        ScriptCategory.DROP_COMPLETE -> MysqlDropGenerator.canDrop(kind, context)
        else -> true
      }

    private val VERSION = PerObjectVersion()
  }
}
