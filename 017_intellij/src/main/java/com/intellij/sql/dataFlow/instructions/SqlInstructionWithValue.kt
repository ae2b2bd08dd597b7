/*
 * Adds the pseudo value an instruction produces; it may be null.
 */
package com.intellij.sql.dataFlow.instructions

interface SqlInstructionWithValue : SqlInstruction {
  val outputValue: SqlPseudoValue?
}
