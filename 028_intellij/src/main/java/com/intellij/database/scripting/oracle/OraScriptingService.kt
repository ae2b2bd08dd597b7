/*
 * Supplies the Oracle scripting service. The nested PROVIDER reports which script categories each
 * object kind supports, creates the service for an Oracle model, and reports a scripting version
 * per kind. The service class sets the statement delimiter and maps each generator family to its
 * Oracle generator, each built with the shared context.
 */
package com.intellij.database.scripting.oracle

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.oracle.OraModel
import com.intellij.database.model.oracle.OraRoot
import com.intellij.database.model.oracle.OraSchema
import com.intellij.database.scripting.AbstractCodeGenerator
import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.ScriptCategory

internal class OraScriptingService(model: OraModel)
  : AbstractScriptingService<OraModel, OraRoot, OraSchema>(model, model.root) {

  object PROVIDER : AbstractScriptingService.Provider {
    /**
     * One PerObjectVersion instance, held by the provider, serves every scripting version lookup.
     */
    private val VERSION = PerObjectVersion()

    /**
     * Only DROP_COMPLETE is restricted: it delegates to OraDropGenerator.canDrop with the kind and
     * its context kinds, and every other category is reported as supported.
     */
    override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean = when (category) {
      ScriptCategory.DROP_COMPLETE -> OraDropGenerator.canDrop(kind, context)
      else -> true
    }

    /**
     * The model is cast to OraModel, so any other model type throws ClassCastException.
     */
    override fun create(model: BasicModel, database: BasicDatabase?): OraScriptingService = OraScriptingService(model as OraModel)

    override fun scriptingVersion(kind: ObjectKind): Int = VERSION[kind]
  }

  /**
   * Statements are terminated by a slash rather than a semicolon.
   */
  override val statementDelimiterStr: String = "/"

  /**
   * The slash delimiter must stand alone on its own line.
   */
  override val statementDelimiterOwnsLine: Boolean = true


  override fun createCreatingGenerator(category: ScriptCategory): AbstractCodeGenerator = OraCreatingGenerator(context, category)

  override fun createNativeDefinitionsGenerator(category: ScriptCategory): AbstractCodeGenerator = OraNativeDefinitionsGenerator(context, category)

  override fun createRefreshingGenerator(category: ScriptCategory): AbstractCodeGenerator = OraRefreshMatViewGenerator(context, category)

  override fun createExecuteGenerator(category: ScriptCategory): AbstractCodeGenerator = OraExecuteGenerator(context, category)

  override fun createDropGenerator(category: ScriptCategory): AbstractCodeGenerator = OraDropGenerator(context, category)
}
