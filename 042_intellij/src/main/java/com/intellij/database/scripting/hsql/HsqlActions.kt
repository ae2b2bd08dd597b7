/*
 * Writes HSQLDB's drop statements into the generator's builder as soon as they are called, in the
 * form "drop <what> <if exists part> <scoped name>", optionally followed by the restrict/cascade
 * part. The file also holds the nullability test that the alter column producer uses.
 */
@file:JvmName("HsqlActions")

package com.intellij.database.scripting.hsql

import com.intellij.database.model.basic.BasicElement
import com.intellij.database.scripting.BaseDropGenerator

// The statements HsqlDropGenerator's and HsqlAlterGenerator's producers write; each writes into
// the statement being coded.

/** The column becomes nullable. */
internal fun HsqlAlterGenerator.HsqlAlterTableColumn.toNull(): Boolean = !to.isNotNull

/**
 * The behavior flag decides whether restrictCascade() closes the statement. Index, trigger and
 * synonym pass false, so null goes in that place and their statement ends at the name.
 */
private fun HsqlDropGenerator.drop(what: String, producer: BaseDropGenerator.DropProducer<out BasicElement>, behavior: Boolean) {
  builder.phrase("drop", what, ifExists(), currentScopeName(producer.element), if (behavior) restrictCascade() else null)
}

internal fun HsqlDropGenerator.dropSchemaProduce(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("schema", producer, true)

internal fun HsqlDropGenerator.dropTableProduce(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("table", producer, true)

internal fun HsqlDropGenerator.dropIndexProduce(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("index", producer, false)

internal fun HsqlDropGenerator.dropSequenceProduce(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("sequence", producer, true)

internal fun HsqlDropGenerator.dropTriggerProduce(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("trigger", producer, false)

internal fun HsqlDropGenerator.dropViewProduce(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("view", producer, true)

/**
 * Functions and procedures share the one word "routine".
 */
internal fun HsqlDropGenerator.dropRoutineProduce(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("routine", producer, true)

internal fun HsqlDropGenerator.dropSynonymProduce(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("synonym", producer, false)

internal fun HsqlDropGenerator.dropDefTypeProduce(producer: BaseDropGenerator.DropProducer<out BasicElement>) = drop("type", producer, true)
