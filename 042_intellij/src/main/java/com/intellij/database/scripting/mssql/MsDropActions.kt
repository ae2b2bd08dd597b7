/*
 * Makes SQL Server's drop actions. Each function returns a CodingAction whose lambda, when it
 * runs, writes "drop <what>", the if-exists part and the scoped name into the builder.
 */
@file:JvmName("MsDropActions")

package com.intellij.database.scripting.mssql

import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.CodingAction

// The statements MsDropGenerator's producers write: "drop <what> [if exists] <name>".

private fun BaseDropGenerator.DropProducer<*>.drop(what: String) = CodingAction {
  val generator = this as BaseDropGenerator
  // The element's name goes through currentScopeName, so it carries whatever qualification that
  // call gives.
  generator.builder.phrase("drop", what, generator.ifExists(), generator.currentScopeName(element))
}

/** The routine's type word ("function" or "procedure") is given. */
internal fun BaseDropGenerator.DropProducer<*>.routineDropAction(type: String) = drop(type)

internal fun BaseDropGenerator.DropProducer<*>.tableDropAction() = drop("table")

internal fun BaseDropGenerator.DropProducer<*>.customTypeDropAction() = drop("type")

internal fun BaseDropGenerator.DropProducer<*>.synonymDropAction() = drop("synonym")

internal fun BaseDropGenerator.DropProducer<*>.sequenceDropAction() = drop("sequence")

internal fun BaseDropGenerator.DropProducer<*>.schemaDropAction() = drop("schema")

internal fun BaseDropGenerator.DropProducer<*>.viewDropAction() = drop("view")

internal fun BaseDropGenerator.DropProducer<*>.databaseDropAction() = drop("database")
