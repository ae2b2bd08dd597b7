@file:JvmName("ExasolActions")

package com.intellij.database.scripting.exasol

import com.intellij.database.model.exasol.ExasolRoutine
import com.intellij.database.model.exasol.ExasolScript
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.CompositeText

// The statements ExasolCreatingGenerator's producers write; each writes into the statement being coded.

/** A script is created by its source text as the server gave it. */
internal fun ExasolCreatingGenerator.createScriptBody(producer: BaseCreatingGenerator.CreateProducer<out ExasolScript>) {
  val text = producer.element.sourceText
  if (text != null) builder.append(text, CompositeText.Kind.ORIGINAL_TEXT)
  else builder.appendErrorComment("missing source code for " + currentScopeName(producer.element))
}

/** "create or replace function name(args) return type" followed by the function's source. */
internal fun ExasolCreatingGenerator.createRoutineBody(producer: BaseCreatingGenerator.CreateProducer<out ExasolRoutine>) {
  val arguments = producer.element.arguments
  val args = arguments.filter { argumentFilter.value(it) }.joinToString { getScr(it.name) + " " + script(it.dataType) }
  val ret = arguments.firstOrNull { it.argumentDirection.isReturnOrResult }?.let { "return " + script(it.dataType) }
  createRoutineBody(producer, "function", args, ret)
}
