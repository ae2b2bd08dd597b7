/*
 * Connects Exasol to the generic scripting service. PROVIDER builds the service and reports which
 * script categories and object kinds are supported, and the service returns Exasol-specific
 * creating and drop generators. Generated statements are separated by a slash that stands on its
 * own line.
 */
package com.intellij.database.scripting.exasol

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.exasol.ExasolDatabase
import com.intellij.database.model.exasol.ExasolModel
import com.intellij.database.model.exasol.ExasolSchema
import com.intellij.database.scripting.AbstractCodeGenerator
import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.ScriptCategory

class ExasolScriptingService(model: ExasolModel, database: ExasolDatabase) : AbstractScriptingService<ExasolModel, ExasolDatabase, ExasolSchema>(model, database) {

  object PROVIDER : Provider {
    private val VERSION = PerObjectVersion()

    override fun create(model: BasicModel, database: BasicDatabase?): ExasolScriptingService {
      // The caller must pass an Exasol model and a non-null Exasol database; anything else fails
      // the cast with an exception.
      return ExasolScriptingService(model as ExasolModel, database as ExasolDatabase)
    }

    override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean {
      // Only complete drop scripts are restricted, through ExasolDropGenerator.canDrop; every
      // other category is reported as supported for any kind and context.
      return when (category) {
        ScriptCategory.DROP_COMPLETE -> ExasolDropGenerator.canDrop(kind, context)
        else -> true
      }
    }

    override fun scriptingVersion(kind: ObjectKind): Int {
      // Reads the version for this kind from the PerObjectVersion instance held by PROVIDER.
      return VERSION[kind]
    }
  }


  override fun createCreatingGenerator(category: ScriptCategory): AbstractCodeGenerator {
    return ExasolCreatingGenerator(context, category)
  }

  override fun createDropGenerator(category: ScriptCategory): AbstractCodeGenerator {
    return ExasolDropGenerator(super.context, category)
  }

  /**
   * Statements are delimited by "/", and the flag below puts each slash on a line of its own.
   */
  override val statementDelimiterStr: String = "/"

  override val statementDelimiterOwnsLine: Boolean = true
}
