/*
 * Formats a list of column aliases as a cortege. Column definition nodes are flattened, and alias
 * definitions and identifiers act as list elements. Attribute setup and spacing between
 * neighbouring blocks go to the shared cortege helpers, and the comma-first option chooses the
 * delimiter setting.
 */
package com.intellij.sql.com.intellij.sql.formatter.model

import com.intellij.formatting.Spacing
import com.intellij.lang.ASTNode
import com.intellij.sql.formatter.model.BlockRole
import com.intellij.sql.formatter.model.SqlBlock
import com.intellij.sql.formatter.model.SqlNodeBlock
import com.intellij.sql.formatter.model.configureAttributesForCortege
import com.intellij.sql.formatter.model.decideSpacingForCortege
import com.intellij.sql.psi.SqlCompositeElementTypes

class SqlColumnAliasCortegeBlock : SqlNodeBlock() {
  override fun whetherToFlatten(node: ASTNode) = node.elementType === SqlCompositeElementTypes.SQL_COLUMN_DEFINITION

  override fun determineRole(node: ASTNode): BlockRole {
    val elementType = node.elementType
    return when (elementType) {
      SqlCompositeElementTypes.SQL_COLUMN_ALIAS_DEFINITION,
      SqlCompositeElementTypes.SQL_IDENTIFIER -> BlockRole.ELEMENT
      else -> super.determineRole(node)
    }
  }

  // 1 when cortege commas are placed first, 2 otherwise
  override fun userDelimiterSetting(): Int = if (context.sql.CORTEGE_COMMA_1ST) 1 else 2

  override fun configureFormattingAttributes() = configureAttributesForCortege()

  override fun decideSpacing(block1: SqlBlock, block2: SqlBlock): Spacing? = decideSpacingForCortege(block1, block2)
}
