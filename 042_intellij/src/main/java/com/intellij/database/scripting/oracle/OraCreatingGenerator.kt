package com.intellij.database.scripting.oracle

import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

/**
 * Oracle's creating generator, as the base one.
 */
open class OraCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : BaseCreatingGenerator(context, task)
