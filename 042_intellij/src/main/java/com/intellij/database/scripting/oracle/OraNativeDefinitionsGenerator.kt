/*
 * Decides which indexes appear nested in Oracle native table definitions: for an Oracle table, an
 * index is included only when no key's underlying index has its name; for any other table kind,
 * none is.
 */
package com.intellij.database.scripting.oracle

import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicLikeTable
import com.intellij.database.model.oracle.OraTable
import com.intellij.database.scripting.BaseNativeDefinitionsGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingNativeDefinitionTask

class OraNativeDefinitionsGenerator(context: ScriptingContext, task: ScriptingNativeDefinitionTask)
  :BaseNativeDefinitionsGenerator(context, task){
  override fun shouldNestedIndexBeIncluded(table: BasicLikeTable, index: BasicIndex) = when(table) {
    is OraTable -> table.keys.none { it.underlyingIndexName == index.name }
    else -> false
  }
}
