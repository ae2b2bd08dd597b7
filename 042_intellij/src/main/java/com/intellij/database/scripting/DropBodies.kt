@file:JvmName("DropBodies")

package com.intellij.database.scripting

import com.intellij.database.model.DasRoutine
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicRoutine
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.basic.BasicTrigger
import com.intellij.database.model.basic.BasicView

// The plain drop statements the dialects share; each writes into the statement being coded.

fun BaseDropGenerator.dropSchemaBody(producer: BaseDropGenerator.DropProducer<out BasicSchema>) {
  builder.phrase("drop schema", ifExists(), getScr(producer.element.name), cascade())
}

fun BaseDropGenerator.dropRoutineBody(producer: BaseDropGenerator.DropProducer<out BasicRoutine>) {
  val routine = producer.element
  val type = if (routine.routineKind == DasRoutine.Kind.PROCEDURE) "procedure" else "function"
  builder.phrase("drop", type, ifExists(), currentScopeName(routine))
}

fun BaseDropGenerator.dropIndexBody(producer: BaseDropGenerator.DropProducer<out BasicIndex>) {
  builder.phrase("drop index", ifExists(), currentScopeName(producer.element))
}

fun BaseDropGenerator.dropTriggerBody(producer: BaseDropGenerator.DropProducer<out BasicTrigger>) {
  builder.phrase("drop trigger", ifExists(), currentScopeName(producer.element))
}

fun BaseDropGenerator.dropViewBody(producer: BaseDropGenerator.DropProducer<out BasicView>) {
  builder.phrase("drop view", ifExists(), currentScopeName(producer.element), cascade())
}
