/*
 * Finds the model behind any kind of scripting task, using the source model for alter tasks, and
 * reads the engine from it.
 */
@file:JvmName("ScriptingTaskKt")

package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicModel
import org.jetbrains.dekaf.Rdbms

/**
 * The when has no else, so it relies on ScriptingTask being sealed; a new subtype needs its own
 * branch here.
 */
val ScriptingTask.anyModel: BasicModel get() = when (this) {
  is ScriptingSingleModelTask -> model
  is ScriptingNativeDefinitionTask -> model
  is ScriptingAlterTask -> sourceModel
}

val ScriptingTask.rdbms: Rdbms get() = anyModel.rdbms
