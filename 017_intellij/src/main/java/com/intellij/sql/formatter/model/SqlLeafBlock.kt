/*
 * Formatting block for one AST node that has no nested blocks. It is its own first and last leaf,
 * and its text, range and length come straight from the node. Its context is borrowed from the
 * parent. setup must run before any other member is read, because parent and blockNode are
 * lateinit.
 */
package com.intellij.sql.formatter.model

import com.intellij.lang.ASTNode
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.tree.IElementType

open class SqlLeafBlock : SqlBlock(null), SqlSingleNodeBlock {
    override lateinit var parent: SqlBlock
        protected set
    override val context: SqlFormattingContext get() = parent.context
    override lateinit var blockNode: ASTNode
        protected set
    val elementType: IElementType get() = blockNode.elementType

    internal fun setup(parent: SqlBlock, node: ASTNode) {
        assert(parent != this)
        this.parent = parent
        blockNode = node
        // contains reads blockNode, so the node must be assigned first. Any newline in the node's
        // text makes the shape EXPAND, and otherwise it is COLLAPSE.
        shape = if (contains('\n')) Shape.EXPAND else Shape.COLLAPSE
    }

    final override fun analyze() {}
    final override fun refine() {}
    final override val firstNestedBlock: SqlBlock? get() = null
    final override val lastNestedBlock: SqlBlock? get() = null
    final override val firstLeafBlock: SqlLeafBlock get() = this
    final override val lastLeafBlock: SqlLeafBlock get() = this
    final override fun contains(c: Char) = blockNode.textContains(c)
    override fun requiresFollowingBreak(): Boolean {
        return elementType in MUST_FOLLOWED_BY_NL_TYPES
    }
    val text get() = blockNode.text
    override val range get() = blockNode.textRange
    override val minLength get() = blockNode.textLength
    override fun getSubBlocks(): List<SqlBlock> = emptyList()
    override fun isLeaf() = true

    override fun toString() = super.toString() + ": " + StringUtil.trimMiddle(text, 80)
    override fun getNode(): ASTNode = blockNode
}
