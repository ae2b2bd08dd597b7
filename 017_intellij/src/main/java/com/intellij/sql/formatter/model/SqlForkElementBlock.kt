/*
 * Classifies child nodes for fork blocks and their nested elements. It then gives each nested
 * section, statement, code-flow block and END keyword the wrap held by the enclosing SqlForkBlock,
 * plus an indent taken from the IF/THEN code style settings. overrideShape copies one shape
 * recursively into every nested fork element.
 */
package com.intellij.sql.formatter.model

import com.intellij.lang.ASTNode
import com.intellij.sql.psi.SqlCommonKeywords
import com.intellij.sql.psi.SqlExpression
import com.intellij.sql.psi.SqlStatement

abstract class SqlForkElementBlock : SqlNodeBlock() {
  abstract val forkBlock: SqlForkBlock?

  override fun determineRole(node: ASTNode): BlockRole {
    return when (node) {
      is SqlExpression -> BlockRole.ESSENCE
      is SqlStatement -> BlockRole.ELEMENT
      else -> super.determineRole(node)
    }
  }

  override fun userRequiresExpand(): Boolean {
    return !context.sql.IMP_IF_THEN_COLLAPSE
  }

  override fun configureFormattingAttributes() {
    val s = context.sql
    // This is null when no fork block encloses this element, so every wrap assigned below is then
    // null too.
    val w = forkBlock?.forkWrap
    for (block in nestedBlocks) {
      when (block) {
        is SqlElsifSectionBlock -> {
          val toIndent = s.IMP_IF_THEN_INDENT_THEN_ELSE
          // Elsif sections always take the fork wrap, unlike THEN/ELSE sections, whose wrap
          // depends on a setting.
          block.myWrap = w
          block.myIndent = if (toIndent) NORMAL_INDENT else NONE_INDENT
        }

        is SqlForkSectionBlock -> {
          val toWrap = if (block.isElse) s.IMP_IF_THEN_WRAP_ELSE else s.IMP_IF_THEN_WRAP_THEN
          val toIndent = s.IMP_IF_THEN_INDENT_THEN_ELSE
          block.myWrap = if (toWrap) w else null
          block.myIndent = if (toIndent) NORMAL_INDENT else NONE_INDENT
        }

        is SqlCodeFlowBlock, is SqlStatementBlock -> {
          block.myWrap = if (s.IMP_IF_THEN_WRAP_INNER) w else null
          block.myIndent = NORMAL_INDENT
        }

        is SqlKeyword -> {
          // Only the END keyword is configured here; other keywords keep their current attributes.
          if (block.elementType === SqlCommonKeywords.SQL_END) {
            block.myWrap = w
            block.myIndent = if (s.IMP_IF_THEN_INDENT_END) NORMAL_INDENT else NONE_INDENT
          }
        }
      }
    }
  }

  internal fun overrideShape(shape: Shape) {
    for (b in nestedBlocks) {
      if (b is SqlForkElementBlock) {
        b.shape = shape
        b.overrideShape(shape)
      }
    }
  }
}
