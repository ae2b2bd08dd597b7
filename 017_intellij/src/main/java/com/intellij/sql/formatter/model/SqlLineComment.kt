/*
 * Comment block that takes the LINE_COMMENT role when it is built.
 */
package com.intellij.sql.formatter.model

import com.intellij.psi.util.PsiTreeUtil

class SqlLineComment : SqlComment() {
    init {
        role = BlockRole.LINE_COMMENT
    }

    /**
     * True when there is no earlier leaf, or when the earlier leaf's text holds a newline.
     */
    fun isWholeString(): Boolean {
        val leftElement = PsiTreeUtil.prevLeaf(blockNode.psi, false)
        return leftElement == null || leftElement.textContains('\n')
    }
}
