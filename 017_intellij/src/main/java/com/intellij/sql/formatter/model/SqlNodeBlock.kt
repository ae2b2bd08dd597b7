/*
 * Composite block for one AST node that builds its nested blocks lazily. getSubBlocks calls grow,
 * which lists the children through listTheChildren and passes them to produceNestedBlocks once.
 * setup must run first, so that context comes from the parent and the node is fixed. Subclasses
 * change the result by overriding these hooks.
 */
package com.intellij.sql.formatter.model

import com.intellij.lang.ASTNode
import com.intellij.sql.SqlUtilFun

open class SqlNodeBlock : SqlFlowBlock(null), SqlSingleNodeBlock {
    override lateinit var context: SqlFormattingContext
        protected set
    override lateinit var blockNode: ASTNode
        protected set
    override var minLength = 0
    private var grown = false

    internal fun setup(parent: SqlBlock, mainNode: ASTNode) {
        super.setup(parent)
        context = parent.context
        blockNode = mainNode
    }

    override fun grow() {
        if (grown) return
        try {
            produceNestedBlocks(listTheChildren())
        } finally {
            grown = true
        }
    }

    protected open fun listTheChildren(): List<ASTNode> = listChildren(blockNode) { whetherToFlatten(it) }

    protected open fun whetherToFlatten(node: ASTNode): Boolean = false

    // Uses the flow patterns when present, otherwise makes one block per node.
    protected open fun produceNestedBlocks(nodes: List<ASTNode>) {
        flowPatterns()?.let { patterns ->
            NodeWalker(this, nodes, patterns).processAll()
        } ?: run {
            nodes.forEach { node: ASTNode ->
                val block = makeBlock(node)
                // Only blocks that makeBlock left with the NOTHING role get a role from
                // determineRole.
                if (block.role === BlockRole.NOTHING) {
                    block.role = determineRole(node)
                }
                addNestedBlock(block)
            }
        }
    }

    override fun contains(c: Char) = blockNode.textContains(c)
    final override val range get() = blockNode.textRange
    final override fun getSubBlocks(): List<SqlBlock> {
        grow()
        return nestedBlocks
    }

    override fun isLeaf() = false

    override fun toString(): String {
        val n1 = SqlUtilFun.firstLeaf(blockNode)
        val n2 = SqlUtilFun.lastLeaf(blockNode)
        // The label shows a single leaf, two adjacent leaves, or the first and last leaves joined
        // by an ellipsis.
        val str = when {
            n1 === n2 -> n1.text
            n1.treeNext === n2 -> n1.text + ' ' + n2.text
            else -> n1.text + " … " + n2.text
        }
        return super.toString() + ": " + str
    }
}
