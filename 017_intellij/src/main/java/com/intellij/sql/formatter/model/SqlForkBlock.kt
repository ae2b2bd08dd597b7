/*
 * Builds the one wrap that the inherited attribute setup hands to every nested section, and pushes
 * its own shape down into nested fork elements.
 */
package com.intellij.sql.formatter.model

import com.intellij.formatting.Wrap
import com.intellij.formatting.WrapType

class SqlForkBlock : SqlForkElementBlock() {
  internal var forkWrap: Wrap? = null

  override val forkBlock: SqlForkBlock
    get() = this

  override fun tuneNestedNodesAfterAnalysis() {
    super.tuneNestedNodesAfterAnalysis()
    if (shape >= Shape.AUTO) {
      overrideShape(shape)
    }
  }

  override fun configureFormattingAttributes() {
    val force = !context.sql.IMP_IF_THEN_COLLAPSE || shape == Shape.EXPAND
    // This must run before super, which reads forkWrap back through forkBlock.
    forkWrap = makeWrap(if (force) WrapType.ALWAYS else WrapType.CHOP_DOWN_IF_LONG)
    super.configureFormattingAttributes()
  }
}
