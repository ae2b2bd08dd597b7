/*
 * Builds the child blocks of a column definition and then sets how its constraints wrap. makeBlock
 * picks the block type for type elements, DEFAULT clauses and NULL / NOT NULL clauses. For each
 * constraint block it creates, makeBlock records the constraint's level.
 * configureFormattingAttributes and userRequiresExpand read those flags, so they give correct
 * answers only after makeBlock has run for the children. The flags are only ever set to true,
 * never cleared.
 */
package com.intellij.sql.formatter.model

import com.intellij.formatting.WrapType
import com.intellij.lang.ASTNode
import com.intellij.openapi.util.TextRange
import com.intellij.sql.SqlUtilFun
import com.intellij.sql.psi.SqlCommonKeywords
import com.intellij.sql.psi.SqlCompositeElementTypes
import com.intellij.util.containers.JBIterable

 class SqlColumnBlock: SqlRangeBlock() {
    private var hasConstraintLevel1 = false
    private var hasConstraintLevel2 = false
    private var hasConstraintLevel3 = false

    private val toWrap1: Boolean get() = hasConstraintLevel1 && context.sql.CONSTRAINT_WRAP_1
    private val toWrap2: Boolean get() = hasConstraintLevel2 && context.sql.CONSTRAINT_WRAP_2
    private val toWrap3: Boolean get() = hasConstraintLevel3 && context.sql.CONSTRAINT_WRAP_3
    private val toWrap: Boolean get() = toWrap1 || toWrap2 || toWrap3

    override fun makeBlock(node: ASTNode): SqlBlock {
      var b: SqlBlock?
      val t = node.elementType
      if (t === SqlCompositeElementTypes.SQL_TYPE_ELEMENT) {
        b = SqlSimpleTypeBlock().setup(this, node)
      }
      else if (t === SqlCompositeElementTypes.SQL_DEFAULT_CONSTRAINT_DEFINITION) {
        // A clause whose first leaf is the CONSTRAINT keyword becomes a named-constraint block.
        // For example, "CONSTRAINT d DEFAULT 0" goes that way, while "DEFAULT 0" becomes a
        // column-default block.
        b = if (SqlUtilFun.firstLeaf(node).elementType === SqlCommonKeywords.SQL_CONSTRAINT) SqlNamedConstraintDefinitionBlock().setup(this, node.textRange, listChildren(node))
            else SqlColumnDefaultBlock().setup(this, node.textRange, listChildren(node))
      }
      else if (t === SqlCompositeElementTypes.SQL_NULLABLE_CONSTRAINT_DEFINITION || t === SqlCompositeElementTypes.SQL_NOT_NULL_CONSTRAINT_DEFINITION) {
        b = if (SqlUtilFun.firstLeaf(node).elementType === SqlCommonKeywords.SQL_CONSTRAINT) SqlNamedConstraintDefinitionBlock().setup(this, node.textRange, listChildren(node))
            else SqlColumnNullabilityBlock().setup(this, node.textRange, listChildren(node))
      }
      else {
        b = super.makeBlock(node)
      }
      // Only levels 1, 2 and 3 set a flag; a constraint with any other level is ignored here.
      if (b is SqlConstraintElementBlock) {
        when (b.constraintLevel) {
          1 -> hasConstraintLevel1 = true
          2 -> hasConstraintLevel2 = true
          3 -> hasConstraintLevel3 = true
        }
      }
      return b!!
    }

    override fun determineRole(node: ASTNode): BlockRole {
      val t = node.elementType
      // Identifier children get the ALIAS1 role, and element types in CONSTRAINT_TYPES get
      // AMENDMENT. Every other element type gets the role chosen by the superclass.
      if (t === SqlCompositeElementTypes.SQL_IDENTIFIER) return BlockRole.ALIAS1
      if (t in CONSTRAINT_TYPES) return BlockRole.AMENDMENT
      return super.determineRole(node)
    }

    override fun configureFormattingAttributes() {
      if (toWrap1 || toWrap2 || toWrap3) {
        // One ALWAYS wrap is shared by every constraint whose level has its wrap setting on.
        val w = makeWrap(WrapType.ALWAYS)
        for (constraint: SqlConstraintElementBlock in JBIterable.from(nestedBlocks).filter(SqlConstraintElementBlock::class.java)) {
          if (constraint.constraintLevel == 1 && context.sql.CONSTRAINT_WRAP_1) constraint.myWrap = w
          if (constraint.constraintLevel == 2 && context.sql.CONSTRAINT_WRAP_2) constraint.myWrap = w
          if (constraint.constraintLevel == 3 && context.sql.CONSTRAINT_WRAP_3) constraint.myWrap = w
        }
      }
    }

    /**
     * Expansion is requested when at least one level has both a recorded constraint and its wrap
     * setting enabled.
     */
    override fun userRequiresExpand(): Boolean {
      return toWrap1 || toWrap2 || toWrap3
    }

  }
