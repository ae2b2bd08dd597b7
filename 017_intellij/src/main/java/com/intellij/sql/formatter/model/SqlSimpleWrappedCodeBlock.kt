/*
 * Splits a node range into an optional first node as PREFIX, an optional last node as SUFFIX, and
 * the nodes between them as one ESSENCE code-flow block. It then keeps the prefix unwrapped and
 * makes the essence and suffix break together through one shared ALWAYS wrap, indenting only the
 * essence.
 */
package com.intellij.sql.formatter.model

import com.intellij.formatting.Wrap
import com.intellij.formatting.WrapType.*
import com.intellij.sql.formatter.model.BlockRole.*
import com.intellij.sql.toInt

/**
 * A simple range block that has two optional blocks (prefix & suffix) and an essence block.
 */
internal class SqlSimpleWrappedCodeBlock(private val hasPrefix: Boolean = true, private val hasSuffix: Boolean = true) : SqlRangeBlock() {
  override fun produceNestedBlocks() {
    val n: Int = nestedNodes.size
    val wrappingSize = toInt(hasPrefix) + toInt(hasSuffix)
    // Every requested prefix and suffix needs its own node, so the range must hold at least that
    // many.
    assert (wrappingSize <= n)

    if (hasPrefix) {
      val b: SqlBlock = makeBlock(nestedNodes[0]).withRole(PREFIX)
      nestedBlocks.add(b)
    }
    if (wrappingSize < n) {
      // The essence is made only if nodes remain besides prefix and suffix. For example, n=3 with
      // both gives sublist(1, 2).
      val b: SqlBlock = SqlCodeFlowBlock().also { it.setup(this, nestedNodes.subList(toInt(hasPrefix), n - toInt(hasSuffix))) }.withRole(ESSENCE)
      nestedBlocks.add(b)
    }
    if (hasSuffix) {
      val b: SqlBlock = makeBlock(nestedNodes[n - 1]).withRole(SUFFIX)
      nestedBlocks.add(b)
    }
  }

  override fun configureFormattingAttributes() {
    // One shared ALWAYS wrap, so the essence and suffix each start on their own line.
    val w: Wrap = makeWrap(ALWAYS)
    for (b in nestedBlocks) {
      when (b.role) {
        PREFIX -> {
          b.myWrap = null
          b.myIndent = NONE_INDENT
        }
        SUFFIX -> {
          b.myWrap = w
          b.myIndent = NONE_INDENT
        }
        else -> {
          b.myWrap = w
          b.myIndent = NORMAL_INDENT
        }
      }
    }
  }

  override fun userRequiresExpand() = true
}
