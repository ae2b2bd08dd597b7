/*
 * Builds Derby's drop, create and alter statements as extension functions on the Derby generators.
 * The drop functions return a lambda that writes the statement only when it is invoked, while the
 * create and alter functions write into the generator's builder at once. Where Derby cannot make a
 * change, the alter functions write an error comment in place of a statement.
 */
@file:JvmName("DerbyActions")

package com.intellij.database.scripting.derby

import com.intellij.database.model.DasArgument
import com.intellij.database.model.DasRoutine
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicRoutine
import com.intellij.database.scripting.BaseDropGenerator

// The statements the Derby generators' producers write; each writes into the statement being coded.

// Drops. Derby has no "if exists"; a schema, type or sequence is dropped with "restrict".

private fun DerbyDropGenerator.drop(what: String, producer: BaseDropGenerator.DropProducer<out BasicElement>, restrict: Boolean = false): () -> Unit = {
  builder.phrase("drop", what, currentScopeName(producer.element), if (restrict) "restrict" else null)
}

/**
 * Schema, type and sequence pass restrict as true, so their statement ends in "restrict". The
 * others pass null in that place.
 */
internal fun DerbyDropGenerator.dropSchemaAction(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("schema", producer, true)

internal fun DerbyDropGenerator.dropTableAction(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("table", producer)

internal fun DerbyDropGenerator.dropIndexAction(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("index", producer)

internal fun DerbyDropGenerator.dropTriggerAction(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("trigger", producer)

internal fun DerbyDropGenerator.dropViewAction(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("view", producer)

internal fun DerbyDropGenerator.dropSynonymAction(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("synonym", producer)

internal fun DerbyDropGenerator.dropDefTypeAction(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("type", producer, true)

internal fun DerbyDropGenerator.dropSequenceAction(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("sequence", producer, true)

internal fun DerbyDropGenerator.dropRoleAction(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("role", producer)

/**
 * Casts the element to BasicRoutine. The FUNCTION kind gives "function" and every other kind gives
 * "procedure".
 */
internal fun DerbyDropGenerator.dropRoutineAction(producer: BaseDropGenerator.DropProducer<out BasicElement>) =
  drop(if ((producer.element as BasicRoutine).routineKind == DasRoutine.Kind.FUNCTION) "function" else "procedure", producer)

// Creation.

internal fun DerbyCreatingGenerator.DerbyCreateRole.createRoleScript() {
  // The role name is scripted alone through getScr, not through currentScopeName as the other
  // statements are.
  generator.builder.phrase("create role", generator.getScr(element.name))
}

/** "create function name(params) returns type" followed by the routine's external clauses. */
internal fun DerbyCreatingGenerator.DerbyCreateRoutine.functionScript(params: String) {
  // The first argument with the RETURN direction supplies the return type. With none, null goes in
  // place of the returns clause.
  val ret = element.arguments.firstOrNull { it.argumentDirection == DasArgument.Direction.RETURN }
  routineScript("function", params, ret?.let { "returns " + generator.script(it.dataType) })
}

/** "create procedure name(params)" followed by the routine's external clauses. */
internal fun DerbyCreatingGenerator.DerbyCreateRoutine.procedureScript(params: String) = routineScript("procedure", params, null)

/**
 * Writes the header first, then appends the routine's source text. For example, type "procedure"
 * with params "a int" gives "create procedure <scoped name>(a int)".
 */
private fun DerbyCreatingGenerator.DerbyCreateRoutine.routineScript(type: String, params: String, ret: String?) {
  val g = generator
  g.builder.phrase("create", type, g.currentScopeName(element) + "(" + params + ")", ret)
  val text = element.sourceText
  // Without source text the header still stays, and an error comment naming the routine follows
  // it.
  if (text != null) g.builder.append(text)
  else g.builder.appendErrorComment("missing source code for " + g.currentScopeName(element))
}

// Alteration. Derby changes a column's type only by making a varchar longer, and renames no schema.

private fun DerbyAlterGenerator.DerbyAlterTableColumn.alterColumn(vararg words: String?) {
  // The table part comes from alterTable before the column clause, which starts with a blank so
  // that it follows on.
  val g = generator as DerbyAlterGenerator
  g.alterTable(element.likeTable)
  // A target column without a name is written as "???".
  g.builder.phrase(" alter column", toName()?.let { g.getScr(it) } ?: "???", *words)
}

/**
 * The new type is scripted from the target column. The two functions below write only an error
 * comment and no statement.
 */
internal fun DerbyAlterGenerator.DerbyAlterTableColumn.alterTypeLonger() = alterColumn("set data type", generator!!.script(to.dataType))

internal fun DerbyAlterGenerator.DerbyAlterTableColumn.alterTypeShorter() =
  generator!!.builder.appendErrorComment("Derby can't make varchar column ${element.name} shorter: ${element.dataType.specification} to ${to.dataType.specification}")

internal fun DerbyAlterGenerator.DerbyAlterTableColumn.alterTypeNotVarchar() =
  generator!!.builder.appendErrorComment("Derby can't change the type of column ${element.name}: ${element.dataType.specification} to ${to.dataType.specification}")

/**
 * Writes "not null" when the target column is not null, else "null".
 */
internal fun DerbyAlterGenerator.DerbyAlterTableColumn.alterNullable() = alterColumn(if (to.isNotNull) "not null" else "null")

/**
 * A null default expression drops the default. Any other expression sets it, e.g. "default 0".
 */
internal fun DerbyAlterGenerator.DerbyAlterTableColumn.alterDefault() =
  to.defaultExpression.let { if (it == null) alterColumn("drop default") else alterColumn("default", it) }

/**
 * No statement is written, only the error comment.
 */
internal fun DerbyAlterGenerator.DerbyAlterSchema.renameSchema() =
  generator!!.builder.appendErrorComment("Derby doesn't support schema rename ${element.name}")
