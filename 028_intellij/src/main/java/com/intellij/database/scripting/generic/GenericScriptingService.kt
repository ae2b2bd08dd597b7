/*
 * Wires up the generic scripting service. The PROVIDER object creates service instances, reports
 * per-kind scripting versions, and filters which script categories apply to which kinds. The
 * service itself hands out the generic creating and drop generators, each built from the shared
 * context. A companion map holds default sizes for H2 primitive types.
 */
package com.intellij.database.scripting.generic

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.scripting.AbstractCodeGenerator
import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.SizeAndScale

class GenericScriptingService(
  model: BasicModel,
  database: BasicDatabase
) : AbstractScriptingService<BasicModel, BasicDatabase, BasicSchema>(model, database) {

  object PROVIDER : AbstractScriptingService.Provider {
    /**
     * One PerObjectVersion is shared by every service this provider creates, and scriptingVersion
     * looks it up by object kind.
     */
    private val VERSION = PerObjectVersion()

    /**
     * The !! throws a NullPointerException if create is called with a null database.
     */
    override fun create(model: BasicModel, database: BasicDatabase?) = GenericScriptingService(model, database!!)
    override fun scriptingVersion(kind: ObjectKind) = VERSION[kind]

    /**
     * Only complete drop scripts are restricted, by deferring to GenericDropGenerator.canDrop;
     * every other category counts as supported for any kind. So (DROP_COMPLETE, SEQUENCE) is true,
     * while DROP_COMPLETE with an unlisted kind is false.
     */
    override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean = when (category) {
      ScriptCategory.DROP_COMPLETE -> GenericDropGenerator.canDrop(kind, context)
      else -> true
    }
  }

  override fun createCreatingGenerator(category: ScriptCategory): AbstractCodeGenerator {
    return GenericCreatingGenerator(context, category)
  }

  override fun createDropGenerator(category: ScriptCategory): AbstractCodeGenerator {
    return GenericDropGenerator(context, category)
  }


  companion object {
    /**
     * Maps H2 type names to SizeAndScale. Only the two timestamp entries pass a second argument,
     * and BLOB and CLOB use Int.MAX_VALUE as their size.
     */
    val defaultPrimitiveSizesForH2: Map<String, SizeAndScale> = mapOf(
      "BOOLEAN" to SizeAndScale(1),
      "TINYINT" to SizeAndScale(3),
      "SMALLINT" to SizeAndScale(5),
      "INTEGER" to SizeAndScale(10),
      "BIGINT" to SizeAndScale(19),
      "REAL" to SizeAndScale(7),
      "DOUBLE" to SizeAndScale(17),
      "DATE" to SizeAndScale(8),
      "TIME" to SizeAndScale(6),
      "TIMESTAMP" to SizeAndScale(23, 10),
      "TIMESTAMP WITH TIMEZONE" to SizeAndScale(30, 10),
      "BLOB" to SizeAndScale(Int.MAX_VALUE),
      "CLOB" to SizeAndScale(Int.MAX_VALUE)
    )
  }
}
