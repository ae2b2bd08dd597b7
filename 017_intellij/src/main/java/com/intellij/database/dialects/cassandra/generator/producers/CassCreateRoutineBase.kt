/*
 * Base for producers that emit Cassandra routine creation scripts: it reports comments as
 * unsupported and gives subclasses a helper for the opening of the create statement.
 */
package com.intellij.database.dialects.cassandra.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.UNSUPPORTED
import com.intellij.database.dialects.base.generator.producers.CreateRoutine
import com.intellij.database.dialects.base.generator.producers.orReplace
import com.intellij.database.dialects.cassandra.model.CassRoutine
import com.intellij.database.script.generator.ScriptingCapabilities

internal abstract class CassCreateRoutineBase<T : CassRoutine>(context: ScriptingContext, element: T) : CreateRoutine<T>(context, element) {
  override fun canComment(): ScriptingCapabilities.VersionedCapability<Boolean> = UNSUPPORTED

  /**
   * Writes create, the or-replace part, the routine kind and the qualified name, then the
   * signature, passing outputNames unchanged to appendSig.
   */
  fun ScriptingContext.NewCodingAdapter.header(outputNames: Boolean = false) {
    +"create" + this@CassCreateRoutineBase.orReplace() + routineKindName(element) + fqName()
    appendSig(element, outputNames)
  }
}
