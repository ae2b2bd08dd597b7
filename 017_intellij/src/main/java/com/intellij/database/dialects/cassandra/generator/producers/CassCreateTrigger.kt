/*
 * Produces a Cassandra create trigger statement over three lines: the trigger's qualified name,
 * the table it is on, and the quoted class name in a using clause, with ??? inside the quotes when
 * no class name is set; comments are unsupported.
 */
package com.intellij.database.dialects.cassandra.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.UNSUPPORTED
import com.intellij.database.dialects.cassandra.model.CassTrigger
import com.intellij.database.dialects.postgres.generator.producers.CreateTrigger
import com.intellij.database.script.generator.ScriptingCapabilities

internal class CassCreateTrigger(context: ScriptingContext, element: CassTrigger) : CreateTrigger<CassTrigger>(context, element) {
  override fun produceCreate() = newCoding {
    +"create trigger" + fqName()
    newLine()
    +"on" + name(element.likeTable?.let { currentScopeName(it) })
    newLine()
    +"using" + "'${element.className ?: "???"}'"
  }

  override fun canComment(): ScriptingCapabilities.VersionedCapability<Boolean> = UNSUPPORTED
}
