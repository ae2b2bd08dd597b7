/*
 * Decides which nested indexes of an Oracle table go into native definitions. An index is kept
 * only when none of the table's keys names it as its underlying index, and tables of any other
 * type keep none.
 */
package com.intellij.database.scripting.oracle

import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicLikeTable
import com.intellij.database.model.oracle.OraKey
import com.intellij.database.model.oracle.OraTable
import com.intellij.database.scripting.BaseNativeDefinitionsGenerator
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingContext

internal class OraNativeDefinitionsGenerator(
  context: ScriptingContext,
  category: ScriptCategory,
) : BaseNativeDefinitionsGenerator(context, category) {

  override fun shouldNestedIndexBeIncluded(table: BasicLikeTable, index: BasicIndex): Boolean {
    // A table that is not an OraTable yields false, so none of its nested indexes are included.
    val tab = table as? OraTable ?: return false

    // Exclude indexes which underlie one of the table's keys
    return tab.keys.none { key: OraKey ->
      key.underlyingIndexName == index.name
    }
  }
}
