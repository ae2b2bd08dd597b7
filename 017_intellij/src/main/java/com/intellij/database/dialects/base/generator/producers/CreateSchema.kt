/*
 * Base for producers of schema creation statements; it adds nothing to CreateProducer and leaves
 * produceCreate to each dialect.
 */
package com.intellij.database.dialects.base.generator.producers

import com.intellij.database.dialects.base.generator.ScriptingContext
import com.intellij.database.model.basic.BasicSchema

abstract class CreateSchema<T : BasicSchema>(context: ScriptingContext, element: T) : CreateProducer<T>(context, element)
