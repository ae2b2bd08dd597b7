/*
 * Formats a parenthesized subquery by recording its opening paren, closing paren and query child
 * blocks as they are built, then setting wrap, indent and alignment on them from the
 * SUBQUERY_CONTENT and SUBQUERY_CLOSING settings. makeBlock fills the three block fields;
 * configureFormattingAttributes reads them and sets defaultIndent. defaultChildIndent then returns
 * that indent.
 */
package com.intellij.sql.formatter.model

import com.intellij.formatting.Alignment
import com.intellij.formatting.Indent
import com.intellij.formatting.Spacing
import com.intellij.formatting.WrapType
import com.intellij.lang.ASTNode
import com.intellij.sql.SqlUtilFun
import com.intellij.sql.psi.SqlCompositeElementTypes

/**
 * Parenthesized subquery made of
 * [optional opening paren block][optional alignable query block][optional closing paren block].
 * Wrap, indent and alignment of these pieces are configured together once the shape is known.
 */
open class SqlParenthesizedSubqueryBlock : SqlParenthesizedBlock() {
  private var openingBlock: SqlBlock? = null
  private var closingBlock: SqlBlock? = null
  private var queryBlock: SqlQueryBlock? = null
  private var defaultIndent: Indent = NORMAL_INDENT

  override fun adjustNestedNodes() {
    super.adjustNestedNodes()
    // Flattening applies only when the sole nested node is itself a parenthesized query
    // expression.
    if (nestedNodes.size == 1 && nestedNodes[0]!!.elementType === SqlCompositeElementTypes.SQL_PARENTHESIZED_QUERY_EXPRESSION) {
      flattenNestedNodes { it.elementType === SqlCompositeElementTypes.SQL_PARENTHESIZED_QUERY_EXPRESSION }
    }
  }

  override fun makeBlock(node: ASTNode): SqlBlock {
    val b = super.makeBlock(node)
    if (SqlUtilFun.isSymbol(node, '(')) { // only the first opening paren is kept
      // Only the first '(' is recorded, but each later ')' overwrites closingBlock, so the last
      // closing paren is the one kept.
      if (openingBlock == null) openingBlock = b
    } else if (SqlUtilFun.isSymbol(node, ')')) {
      closingBlock = b
    } else if (b is SqlQueryBlock) {
      queryBlock = b
    }
    return b
  }

  override fun tuneNestedNodesAfterAnalysis() {
    super.tuneNestedNodesAfterAnalysis()

    // A collapsed subquery leaves its query block's shape as analyzed.
    if (shape == Shape.COLLAPSE) return

    // Only the first query block is touched. If this block is EXPAND and that query is COLLAPSE,
    // the query becomes EXPAND.
    nestedBlocks.firstOrNull { it is SqlQueryBlock }?.let { q ->
      if (q.shape == Shape.COLLAPSE)
        q.shape = shape
    }
  }

  override fun configureFormattingAttributes() {
    val s = context.sql
    val w = makeWrap(if (shape == Shape.EXPAND) WrapType.ALWAYS else WrapType.CHOP_DOWN_IF_LONG)
    defaultIndent = when (s.SUBQUERY_CONTENT) {
      3 -> Indent.getSpaceIndent(0, true) // set relative indent for white space alignment
      4 -> Indent.getNormalIndent(true)
      else -> NORMAL_INDENT
    }

    var a1: Alignment? = null
    openingBlock?.let {
      it.myIndent = NONE_INDENT
      // If the parent always wraps and has an alignment, the paren reuses it through a1 and gets
      // no alignment of its own. Otherwise it gets a fresh left alignment.
      val parentAlignment = if (isAlways(parent.myWrap)) parent.myAlign else null
      if (parentAlignment == null) {
        a1 = makeLeftAlignment()
        it.myAlign = a1
      }
      else {
        a1 = parentAlignment
        it.myAlign = null
      }
    }

    var a2: Alignment? = null
    queryBlock?.let {
      it.myWrap = if (s.SUBQUERY_CONTENT >= 2) w else null
      // With content value 3 the query shares the opening paren's alignment. With closing value 6
      // it gets a new alignment, which the closing paren also uses.
      a2 = if (s.SUBQUERY_CONTENT == 3) a1 else if (s.SUBQUERY_CLOSING == 6) makeLeftAlignment() else null
      it.myIndent = defaultIndent
      it.myAlign = a2
    }

    closingBlock?.let {
      // The same wrap object w is given to the query and the closing paren.
      it.myWrap = if (s.SUBQUERY_CLOSING >= 2) w else null
      it.myIndent = when (s.SUBQUERY_CLOSING) {
        3, 4 -> Indent.getSpaceIndent(0, true)
        6 -> defaultIndent
        else -> NONE_INDENT
      }
      it.myAlign = when (s.SUBQUERY_CLOSING) {
        4 -> a1
        6 -> a2
        else -> null
      }
    }
  }

  /**
   * Until configureFormattingAttributes runs, this is NORMAL_INDENT.
   */
  override fun defaultChildIndent(block: SqlBlock): Indent {
    return defaultIndent
  }

  override fun userRequiresExpand(): Boolean {
    return context.sql.QUERY_IN_ONE_STRING == 1
  }

  override fun decideSpacing(block1: SqlBlock, block2: SqlBlock): Spacing? {
    val r1 = block1.role
    val r2 = block2.role

    // The space after a prefix block or before a suffix block comes from
    // SUBQUERY_PAR_SPACE_INSIDE.
    return if (r1 === BlockRole.PREFIX || r2 === BlockRole.SUFFIX)
      context.makeSpace(context.sql.SUBQUERY_PAR_SPACE_INSIDE)
    else super.decideSpacing(block1, block2)
  }
}
