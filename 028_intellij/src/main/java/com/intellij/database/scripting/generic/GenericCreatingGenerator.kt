/*
 * Adds no behaviour of its own: creating scripts come entirely from BaseCreatingGenerator, built
 * from the given context and category.
 */
package com.intellij.database.scripting.generic

import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingContext

class GenericCreatingGenerator(
  context: ScriptingContext,
  category: ScriptCategory
) : BaseCreatingGenerator(context, category)
