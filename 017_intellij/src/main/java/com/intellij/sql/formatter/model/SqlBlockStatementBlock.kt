/*
 * Splits a procedural block's child nodes into an optional declaration section, an opening
 * BEGIN-style phrase, the code flow, and a closing END-style phrase. It then gives all four
 * sections one always-on wrap and indents only the code flow. produceNestedBlocks fills the
 * section fields that configureFormattingAttributes and incomplete later read, so it must run
 * first. Nodes after the closing phrase are handed to the parent; if no opening phrase is found,
 * all of them are.
 */
package com.intellij.sql.formatter.model

import com.intellij.formatting.Indent
import com.intellij.formatting.Wrap
import com.intellij.formatting.WrapType
import com.intellij.lang.ASTNode

/**
 * Procedural language block matches to the interface 'BEGIN' followed by nested transparent flow and final 'END' text.
 */
class SqlBlockStatementBlock : SqlNodeBlock(), CodeSectionHostBlock {
  override var hostWrap: Wrap? = null
  private var declareSection: SqlDeclareSectionBlock? = null
  private var prefix: SqlBlock? = null
  private var codeSection: SqlCodeFlowBlock? = null
  private var suffix: SqlBlock? = null

  override fun produceNestedBlocks(nodes: List<ASTNode>) {
    val n = nodes.size
    findPhrase(nodes, 0, BLOCK_PREFIXES)?.also { delimiting ->
      if (delimiting.begin > 0) {
        declareSection = SqlDeclareSectionBlock().withSetup(this, nodes.subList(0, delimiting.begin))
        nestedBlocks.add(declareSection!!)
      }

      // A one-node phrase becomes a plain block, while a longer one such as BEGIN TRY is grouped
      // into a phrase block.
      prefix = if (delimiting.end - delimiting.begin == 1)
        makeBlock(nodes[delimiting.begin])
      else
        SqlPhraseBlock().withSetup(this, nodes.subList(delimiting.begin, delimiting.end))
      nestedBlocks.add(prefix!!.withRole(BlockRole.PREFIX))

      findPhrase(nodes, delimiting.end, BLOCK_SUFFIXES)?.also { delimiting2 ->
        if (delimiting.end < delimiting2.begin) {
          codeSection = SqlCodeFlowBlock().withSetup(this, nodes.subList(delimiting.end, delimiting2.begin))
          nestedBlocks.add(codeSection!!.withRole(BlockRole.ESSENCE))
        }

        suffix = if (delimiting2.end - delimiting2.begin == 1)
          makeBlock(nodes[delimiting2.begin])
        else
          SqlPhraseBlock().withSetup(this, nodes.subList(delimiting2.begin, delimiting2.end))
        nestedBlocks.add(suffix!!.withRole(BlockRole.SUFFIX))
        if (delimiting2.end < n)
          super.produceNestedBlocks(nodes.subList(delimiting2.end, n))
      } ?: run {
        codeSection = SqlCodeFlowBlock().withSetup(this, nodes.subList(delimiting.end, n))
        nestedBlocks.add(codeSection!!.withRole(BlockRole.ESSENCE))
      }

      return
    }
    super.produceNestedBlocks(nodes)
  }

  override fun defaultChildIndent(block: SqlBlock): Indent = NONE_INDENT

  override fun configureFormattingAttributes() {
    hostWrap = makeWrap(WrapType.ALWAYS)
    declareSection?.myWrap = hostWrap
    prefix?.myWrap = hostWrap
    codeSection?.myWrap = hostWrap
    suffix?.myWrap = hostWrap
    codeSection?.myIndent = NORMAL_INDENT
  }

  /**
   * When a closing phrase exists, completeness is that phrase's own; with an opening phrase but no
   * closing one, the block reports incomplete.
   */
  override fun incomplete(): Boolean {
    grow()
    suffix?.also { return it.incomplete() }
    if (prefix != null) return true
    return codeSection?.incomplete() ?: true
  }

  override fun userRequiresExpand(): Boolean = true
}
