/*
 * Adds the PSI element of type T that an instruction came from; it may be null.
 */
package com.intellij.sql.dataFlow.instructions

import com.intellij.sql.psi.SqlElement

interface SqlInstructionWithSource<T : SqlElement> : SqlInstruction {
  val source: T?
}
