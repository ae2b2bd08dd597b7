/*
 * Flattens its nested nodes using an always-true predicate and gives a default space on either
 * side of any EQ-role block.
 */
package com.intellij.sql.formatter.model

import com.intellij.formatting.Spacing

class SqlPostfixClauseBlock : SqlRangeBlock() {
  override fun adjustNestedNodes() {
    flattenNestedNodes { true }
  }

  override fun decideSpacing(block1: SqlBlock, block2: SqlBlock): Spacing? {
    val r1 = block1.role
    val r2 = block2.role

    // Other pairs fall back to the inherited spacing rule.
    return if (r1 === BlockRole.EQ || r2 === BlockRole.EQ) {
      context.makeSpace()
    }
    else super.decideSpacing(block1, block2)
  }
}
