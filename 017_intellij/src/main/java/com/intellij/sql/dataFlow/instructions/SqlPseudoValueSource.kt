package com.intellij.sql.dataFlow.instructions

import com.intellij.sql.psi.SqlElement

/** Where a pseudo value comes from: a PSI element, or nothing in the source. */
sealed class SqlPseudoValueSource {
  class Psi(val element: SqlElement) : SqlPseudoValueSource()

  object NoSource : SqlPseudoValueSource()
}
