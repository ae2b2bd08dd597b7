/*
 * Answers a CREATE_OR_REPLACE lookup with the orReplace flag and hands every other lookup to prev,
 * so the wrapper can sit over any existing options.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.scripting.ScriptingOption
import com.intellij.database.scripting.ScriptingOptionStatic
import com.intellij.database.scripting.ScriptingOptions

// overrides only the create-or-replace option, everything else comes from prev
internal class CreateRoutineOptions(private val orReplace: Boolean, private val prev: ScriptingOptions) : ScriptingOptions {

  override fun getStoredValue(option: ScriptingOption<*>) =
    if (option == ScriptingOptionStatic.CREATE_OR_REPLACE) orReplace else prev.getStoredValue(option)
}
