/*
 * Builds the formatting block tree for a routine definition. It splits the child nodes into a
 * header, an optional declarations section and a body, picks the block class and role for each
 * node, then sets wrap, indent and spacing between siblings. The makeBlock method makes a clause a
 * prefix or a postfix block depending on whether an ESSENCE block is already in nestedBlocks when
 * that clause is built. The configureFormattingAttributes method walks nestedBlocks in order,
 * sharing one ALWAYS wrap and creating extra wraps for the option clauses the first time they are
 * needed.
 */
package com.intellij.sql.formatter.model

import com.intellij.formatting.Spacing
import com.intellij.formatting.Wrap
import com.intellij.formatting.WrapType.*
import com.intellij.lang.ASTNode
import com.intellij.psi.stubs.IStubElementType
import com.intellij.psi.tree.IElementType
import com.intellij.sql.formatter.model.BlockRole.*
import com.intellij.sql.formatter.settings.SqlCodeStyleSettings
import com.intellij.sql.indexOf
import com.intellij.sql.psi.SqlCommonTokens.SQL_SEMICOLON
import com.intellij.sql.psi.SqlCompositeElementTypes.*
import com.intellij.sql.psi.SqlStatement
import com.intellij.sql.psi.SqlTokens.*

internal class SqlRoutineBlock : SqlNodeBlock() {
  override fun whetherToFlatten(node: ASTNode): Boolean {
    val elementTypeStr = node.elementType.toString()
    // Matching is on the element type's string form, so only types that print exactly as one of
    // these two names qualify.
    return elementTypeStr == "PG_LAZY_CODE_BLOCK_PARENT" || elementTypeStr == "PG_LAZY_CODE_BLOCK"
  }

  override fun produceNestedBlocks(nodes: List<ASTNode>) {
    // the declarations section lies between the first stub element (other than RETURNS) and the routine body
    val b0: Int = nodes.indexOf { it.elementType.let { t -> t is IStubElementType<*, *> && t != SQL_RETURNS_CLAUSE } }
    // The split happens only when the matching stub is not the first node; otherwise every node
    // takes the default path.
    if (b0 > 0) {
      val n: Int = nodes.size
      // The body is searched for only from b0 on. For example, nodes [CREATE, FUNCTION, name,
      // params, decl, BLOCK] give b0=4 and b1=5, so the section covers node 4 alone.
      val b1: Int = nodes.indexOf(b0, end = n) { it.elementType == SQL_BLOCK_STATEMENT }
      super.produceNestedBlocks(nodes.subList(0, b0))
      // The section is added only when there is at least one node between b0 and b1, and the tail
      // only when b1 < n.
      if (b0 < b1) nestedBlocks.add(SqlRoutineDeclarationsSectionBlock().also { it.setup(this, nodes.subList(b0, b1)) })
      if (b1 < n) super.produceNestedBlocks(nodes.subList(b1, n))
    }
    else super.produceNestedBlocks(nodes)
  }

  override fun makeBlock(node: ASTNode): SqlBlock {
    val elementType: IElementType = node.elementType
    return when {
      elementType == SQL_PARAMETER_LIST  -> SqlParenthesizedParametersBlock().also { it.setup(this, node.textRange, listChildren(node)) }.withRole(AMENDMENT)
      elementType == SQL_RETURNS_CLAUSE  -> SqlReturnBlock().also { it.setup(this, node) }
      // A clause seen before the body (no ESSENCE block yet) becomes a prefix block, and one seen
      // after it becomes a postfix block.
      elementType == SQL_GENERIC_SETTINGS_CLAUSE ||
      elementType == SQL_COMMENT_CLAUSE              ||
      elementType == SQL_CLAUSE                  -> if (nestedBlocks.find(ESSENCE) != null)
                                                      SqlPostfixClauseBlock().also { it.setup(this, node.textRange, listChildren(node)) }
                                                    else
                                                      SqlPrefixClauseBlock().also { it.setup(this, node) }
      else                               -> super.makeBlock(node)
    }
  }

  override fun determineRole(node: ASTNode): BlockRole {
    val type = node.elementType
    return when {
      type == SQL_FUNCTION_REFERENCE -> ALIAS1
      type == SQL_BLOCK_STATEMENT    -> ESSENCE
      type == SQL_STRING_LITERAL     -> ESSENCE
      node is SqlStatement           -> ESSENCE
      else                           -> super.determineRole(node)
    }
  }

  override fun configureFormattingAttributes() {
    val s: SqlCodeStyleSettings = context.sql

    val mainWrap: Wrap = makeWrap(ALWAYS)
    var prefixOptionsWrap: Wrap? = null
    var postfixOptionsWrap: Wrap? = null

    // Set by a left custom quote; it then decides the wrap of every later ESSENCE block, so block
    // order matters.
    var wasLQuote = false
    for (b in nestedBlocks) {
      val t = b.primaryElementType()
      if (b.role == ESSENCE) {
        // After a left quote, wrapping the body follows the user setting; otherwise the body
        // always gets the main wrap.
        val toWrapEssence = if (wasLQuote) s.ROUTINE_PG_L_QUOTE_WRAP_AFTER else true
        b.myWrap = if (toWrapEssence) mainWrap else null
        b.myIndent = NONE_INDENT
      }
      else if (b is SqlRoutineDeclarationsSectionBlock) {
        b.myWrap = mainWrap
        b.myIndent = NORMAL_INDENT
      }
      else if (b is SqlPrefixClauseBlock) {
        // The first prefix clause breaks with the main wrap, and later prefix clauses share a
        // chop-down-if-long wrap made from it.
        if (prefixOptionsWrap == null) {
          b.myWrap = mainWrap
          prefixOptionsWrap = makeWrap(mainWrap, CHOP_DOWN_IF_LONG)
        }
        else b.myWrap = prefixOptionsWrap
        b.myIndent = NORMAL_INDENT
      }
      else if (b is SqlPostfixClauseBlock) {
        if (postfixOptionsWrap == null) {
          b.myWrap = mainWrap
          postfixOptionsWrap = makeWrap(mainWrap, CHOP_DOWN_IF_LONG)
        }
        else b.myWrap = postfixOptionsWrap
        b.myIndent = NORMAL_INDENT
      }
      else {
        when (t) {
          SQL_CREATE        -> b.myIndent = NONE_INDENT
          SQL_AS,
          SQL_IS            -> { b.myWrap = if (s.ROUTINE_AS_WRAP) mainWrap else null
                                 b.myIndent = NONE_INDENT }
          SQL_CUSTOM_LQUOTE -> { wasLQuote = true
                                 b.myWrap = if (s.ROUTINE_PG_L_QUOTE_WRAP_BEFORE) mainWrap else null
                                 b.myIndent = NONE_INDENT }
          SQL_CUSTOM_RQUOTE -> { b.myWrap = if (s.ROUTINE_PG_R_QUOTE_WRAP_BEFORE) mainWrap else null
                                 b.myIndent = NONE_INDENT }
          // postfixOptionsWrap is still null here unless a postfix clause came earlier in
          // nestedBlocks.
          SQL_LANGUAGE      -> b.myWrap = postfixOptionsWrap
        }
      }
    }
    // Runs after the loop, so it sees the wraps and indents set above.
    configureAttributesForPostfixOptions(this, nestedBlocks)
  }

  override fun userRequiresExpand() = true

  override fun decideSpacing(block1: SqlBlock, block2: SqlBlock): Spacing? {
    val t1 = block1.primaryElementType()
    val t2 = block2.primaryElementType()
    return when {
      // ROUTINE_ARG_OPENING 1 follows the method-parentheses space setting, and also adds a space
      // when the block has no opening block. Values 2 to 4 give a plain space, and any other value
      // gives safe spacing.
      block2 is SqlParenthesizedParametersBlock -> when (context.sql.ROUTINE_ARG_OPENING) {
                                                    0x01 -> context.makeSpace(context.com.SPACE_BEFORE_METHOD_PARENTHESES || block2.openingBlock == null, false)
                                                    0x02,
                                                    0x03,
                                                    0x04 -> context.makeSpace()
                                                    else -> context.makeSafeSpacing()
                                                  }
      t2 == SQL_CLAUSE ||
      t2 == SQL_LANGUAGE         -> context.makeAutoSpacing(true)
      // After a right custom quote, a semicolon follows with no space. Otherwise a line break or a
      // space is chosen by ROUTINE_PG_R_QUOTE_WRAP_AFTER.
      t1 == SQL_CUSTOM_RQUOTE    -> when {
                                      t2 == SQL_SEMICOLON             -> context.makeNoSpace()
                                      context.sql.ROUTINE_PG_R_QUOTE_WRAP_AFTER -> context.makeBreak()
                                      else                            -> context.makeSpace()
                                    }
      else                       -> super.decideSpacing(block1, block2)
    }
  }
}
