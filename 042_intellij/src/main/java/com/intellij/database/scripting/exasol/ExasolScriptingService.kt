/*
 * Registers the Exasol scripting service, which hands out the creating, drop and alter generators
 * and sets how statements are delimited. Only complete drop scripts are limited by object kind.
 */
package com.intellij.database.scripting.exasol

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.PerObjectVersion
import com.intellij.database.scripting.AbstractScriptingService
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingAlterTask
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import org.jetbrains.dekaf.Exasol

object ExasolScriptingService : AbstractScriptingService(Exasol.RDBMS) {
    override fun createCreatingGenerator(context: ScriptingContext, task: ScriptingTask): ExasolCreatingGenerator =
        ExasolCreatingGenerator(context, task)

    override fun createDropGenerator(context: ScriptingContext, task: ScriptingTask): ExasolDropGenerator =
        ExasolDropGenerator(context, task)

    /**
     * Each call builds a new creating generator and a new drop generator from the same context and
     * task and passes them to the alter generator.
     */
    override fun createAlterGenerator(context: ScriptingContext, task: ScriptingAlterTask): ExasolAlterGenerator =
        ExasolAlterGenerator(context, task, createCreatingGenerator(context, task), createDropGenerator(context, task))

    override val VERSION: PerObjectVersion = PerObjectVersion()
    /**
     * Statements are closed by a slash that stands alone on its own line.
     */
    override val statementDelimiterStr: String = "/"
    override val statementDelimiterOwnsLine: Boolean = true

    /**
     * Only the DROP_COMPLETE category is checked against canDrop; every other category is reported
     * as supported for any kind.
     */
    override fun isSupported(category: ScriptCategory, kind: ObjectKind, context: Iterable<ObjectKind>): Boolean =
        when (category) {
            ScriptCategory.DROP_COMPLETE -> ExasolDropGenerator.canDrop(kind, context)
            else -> true
        }
}
