package com.intellij.sql.dataFlow

import com.intellij.sql.dataFlow.instructions.SqlInstruction

/**
 * The instructions the labels of a jumping instruction are bound to; unbound labels give none.
 */
internal fun computeSuccessors(instruction: SqlInstruction): Collection<SqlInstruction> =
  instruction.labels.mapNotNull { it.instruction }
