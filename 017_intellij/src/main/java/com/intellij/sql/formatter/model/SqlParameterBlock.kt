/*
 * Node block that makes special child blocks. An identifier child becomes an SqlAlias with the
 * ALIAS1 role, and a type element child becomes an SqlSimpleTypeBlock. Every other child is built
 * by the inherited makeBlock.
 */
package com.intellij.sql.formatter.model

import com.intellij.lang.ASTNode
import com.intellij.sql.psi.SqlCompositeElementTypes

private class SqlParameterBlock : SqlNodeBlock() {
    override fun makeBlock(node: ASTNode): SqlBlock {
        val elementType = node.elementType
        return when {
            elementType == SqlCompositeElementTypes.SQL_IDENTIFIER -> {
                val receiver = SqlAlias()
                receiver.setup(this, node)
                receiver.withRole(BlockRole.ALIAS1)
            }
            elementType == SqlCompositeElementTypes.SQL_TYPE_ELEMENT -> {
                val receiver = SqlSimpleTypeBlock()
                receiver.setup(this, node)
                receiver
            }
            else -> super.makeBlock(node)
        }
    }
}
