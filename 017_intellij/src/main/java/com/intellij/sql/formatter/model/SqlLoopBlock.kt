/*
 * Splits a node's children at the loop keyword. Children before the keyword become ordinary nested
 * blocks. The keyword and every child after it form one SqlLoopSectionBlock with the ESSENCE role.
 * configureFormattingAttributes then builds the host wrap and decides whether that section shares
 * the wrap and gets a normal indent.
 */
package com.intellij.sql.formatter.model

import com.intellij.formatting.Indent
import com.intellij.formatting.Wrap
import com.intellij.formatting.WrapType
import com.intellij.lang.ASTNode
import com.intellij.sql.SqlUtilFun
import com.intellij.sql.psi.SqlCommonKeywords

class SqlLoopBlock : SqlNodeBlock(), CodeSectionHostBlock {
    private var loopFirst: Boolean = false
    override var hostWrap : Wrap? = null

    // Nodes before the loop keyword are handled as usual; the rest form the loop section.
    override fun produceNestedBlocks(nodes: List<ASTNode>) {
        val n = nodes.size
        if (n == 0) {
            return
        }
        val loopIndex = SqlUtilFun.indexOf(nodes, 0, 0, n) {
            it.elementType == SqlCommonKeywords.SQL_LOOP
        }
        // When the keyword is the first child, no blocks come before it, so the section gets
        // neither the host wrap nor an indent, whatever the settings say.
        loopFirst = loopIndex == 0
        if (loopIndex > 0) {
            super.produceNestedBlocks(nodes.subList(0, loopIndex))
        }
        if (loopIndex < n) {
            nestedBlocks.add(SqlLoopSectionBlock().apply {
                    setup(this@SqlLoopBlock, nodes.subList(loopIndex, n))
            }.withRole(BlockRole.ESSENCE))
        }
    }

    override fun userRequiresExpand(): Boolean {
        return !context.sql.IMP_LOOP_COLLAPSE
    }

    override fun defaultChildIndent(block: SqlBlock): Indent {
        return NONE_INDENT
    }

    override fun configureFormattingAttributes() {
        val s = context.sql
        // The wrap is ALWAYS when collapsing is turned off or the block already spans lines.
        // Otherwise it is CHOP_DOWN_IF_LONG.
        val force = !context.sql.IMP_LOOP_COLLAPSE || shape == Shape.EXPAND
        hostWrap = makeWrap(if (force) WrapType.ALWAYS else WrapType.CHOP_DOWN_IF_LONG)
        find(nestedBlocks, BlockRole.ESSENCE)?.let {
            it.myWrap = if (s.IMP_LOOP_LOOP_WRAP && !loopFirst) hostWrap else null
            it.myIndent = if (s.IMP_LOOP_LOOP_INDENT && !loopFirst) NORMAL_INDENT else NONE_INDENT
        }
    }
}
