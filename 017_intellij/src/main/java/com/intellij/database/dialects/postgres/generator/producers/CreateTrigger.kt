/*
 * An abstract CreateProducer whose element type is bound to BasicTrigger; it adds no members of
 * its own.
 */
package com.intellij.database.dialects.postgres.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.dialects.base.generator.producers.CreateProducer
import com.intellij.database.model.basic.BasicTrigger

abstract class CreateTrigger<T : BasicTrigger>(context: ScriptingContext, element: T) : CreateProducer<T>(context, element)
