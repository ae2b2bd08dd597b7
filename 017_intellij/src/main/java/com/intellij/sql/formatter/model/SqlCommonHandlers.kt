/*
 * Provides shared layout helpers for SqlFlowBlock hosts, driven by the roles of nested blocks
 * (PREFIX, ELEMENT, DELIMITER, SUFFIX). They set wrap, indent and alignment for parenthesised
 * lists and choose the spacing between list parts. They also lay out postfix option clauses, align
 * line comments, and infer delimiter placement from the existing text. A userDelimiterSetting of 1
 * matches autodetectDelimiter's result when delimiters more often begin lines.
 */
package com.intellij.sql.formatter.model

import com.intellij.formatting.Alignment
import com.intellij.formatting.Indent
import com.intellij.formatting.Spacing
import com.intellij.formatting.Wrap
import com.intellij.formatting.WrapType
import com.intellij.openapi.util.TextRange
import com.intellij.sql.formatter.settings.SqlCodeStyleConst
import com.intellij.util.Function
import com.intellij.util.containers.JBIterable
import com.intellij.util.containers.TreeTraversal

 fun configureAttributesForCortege(host: SqlFlowBlock) {
  val blocks = host.nestedBlocks
  val s = host.context.sql
  val w = host.makeWrap(WrapType.NORMAL)
  val c1st = host.userDelimiterSetting() == 1

  val a1: Alignment?
  val a2: Alignment
  val i2: Indent

  // Here delimiters wrap and share the prefix's alignment, while elements get a separate alignment
  // and no indent.
  if (c1st) {
    a1 = makeLeftAlignment()
    a2 = makeLeftAlignmentBS()
    filter(blocks, BlockRole.PREFIX).forEach { it.myAlign = a1 }
    filter(blocks, BlockRole.DELIMITER).forEach { it.myWrap = w; it.myAlign = a1 }
    filter(blocks, BlockRole.ELEMENT).forEach { it.myAlign = a2 }
    i2 = NONE_INDENT
  }
  else {
    a1 = if (s.CORTEGE_CLOSING == 1) makeLeftAlignment() else null
    a2 = makeLeftAlignment()
    // Elements are indented by 2 spaces when space inside parentheses is on, otherwise by 1, and
    // every element after the first may wrap.
    i2 = Indent.getSpaceIndent(if (s.CORTEGE_SPACE_WITHIN_PARENTHESES) 2 else 1, true)
    filter(blocks, BlockRole.ELEMENT).skip(1).forEach { it.myWrap = w }
    filter(blocks, BlockRole.ELEMENT).forEach { it.myIndent = i2; it.myAlign = a2 }
  }

  // CORTEGE_CLOSING 1 puts the suffix at zero indent aligned with the prefix or delimiters. A
  // value of 2 aligns the suffix with the elements, and any other value leaves the suffix
  // untouched.
  when (s.CORTEGE_CLOSING) {
    1 -> find(blocks, BlockRole.SUFFIX)?.let { it.myWrap = w; it.myIndent = Indent.getSpaceIndent(0, true); it.myAlign = a1 }
    2 -> find(blocks, BlockRole.SUFFIX)?.let { it.myWrap = w; it.myIndent = i2; it.myAlign = a2 }
  }
}

fun decideSpacingForCortege(host: SqlFlowBlock, block1: SqlBlock, block2: SqlBlock): Spacing? {
  val context = host.context
  val r1 = block1.role
  val r2 = block2.role

  val sip = context.sql.CORTEGE_SPACE_WITHIN_PARENTHESES
  val c1st = host.userDelimiterSetting() == 1
  val collapse = host.shape === Shape.COLLAPSE

  // The branches are tested in order, so anything after a PREFIX uses the inside-parentheses
  // space, whatever follows it.
  return when {
    r1 === BlockRole.PREFIX -> context.makeSpace(sip)
    r2 === BlockRole.ELEMENT -> when {
      // The second argument is true only when delimiters do not lead lines and the host is not
      // collapsed.
      r1 === BlockRole.DELIMITER -> context.makeSpace(context.sql.CORTEGE_SPACE_AFTER_COMMA, !c1st && !collapse)
      else                       -> context.makeSpace(keepLineBreaks = !c1st)
    }
    r1 === BlockRole.DELIMITER -> context.makeSpace(context.sql.CORTEGE_SPACE_AFTER_COMMA)
    r2 === BlockRole.DELIMITER -> context.makeSpace(context.sql.CORTEGE_SPACE_BEFORE_COMMA, c1st && !collapse)
    // For values 1 and 2, spacing before the suffix depends on the text from the host's start to
    // the suffix.
    r2 === BlockRole.SUFFIX -> when (context.sql.CORTEGE_CLOSING) {
      1, 2 ->
        context.makeSmartSpacing(host.shape, TextRange(host.range.startOffset, block2.range.startOffset), sip)
      9 -> context.makeSpace(sip)
      else -> context.makeSpace(sip, !collapse)
    }
    else -> host.decideSpacing(block1, block2)
  }
}

fun configureAttributesForPostfixOptions(host: SqlFlowBlock, blocks: List<SqlBlock>) {
  val s = host.context.sql

  var postWrap1: Wrap? = null
  var postWrap2: Wrap? = null
  var postAlign: Alignment? = null
  var postfix: SqlPostfixClauseBlock?
  for (t in JBIterable.from(blocks).filter(SqlPostfixClauseBlock::class.java)) {
    postfix = t
    if (postWrap1 == null) {
      postWrap1 = host.makeWrap(if (s.POST_OPT_WRAP_1) WrapType.ALWAYS else WrapType.NORMAL)
      postAlign = if (s.POST_OPT_ALIGN) makeLeftAlignment() else null

      postfix.myWrap = postWrap1
      postfix.myIndent = if (s.POST_OPT_INDENT) NORMAL_INDENT else NONE_INDENT
      postfix.myAlign = postAlign
      continue
    }
    if (postWrap2 == null) {
      postWrap2 = host.makeWrap(postWrap1, if (s.POST_OPT_WRAP_2) WrapType.ALWAYS else WrapType.NORMAL)
    }
    postfix.myWrap = postWrap2
    postfix.myIndent = if (s.POST_OPT_INDENT) NORMAL_INDENT else NONE_INDENT
    postfix.myAlign = postAlign
  }
}

fun configureLineComments(host: SqlFlowBlock) {
  var a: Alignment? = null
  // walk the leaves of the block tree, descending into nested blocks of flow blocks
  for (b in TreeTraversal.LEAVES_DFS.traversal(host, Function<SqlBlock, Iterable<SqlBlock>> { (it as? SqlFlowBlock)?.nestedBlocks ?: emptyList() }).filter(SqlLineComment::class.java).filter { !it.isWholeString }) {
    // Comments that already have an alignment keep it. The shared alignment is created only when
    // the first unaligned comment is found.
    if (b.myAlign != null) continue
    if (a == null) a = makeLeftAlignmentBS()
    b.myAlign = a
  }
}

@SqlCodeStyleConst.CommaMagicValues
fun autodetectDelimiter(context: SqlFormattingContext, flow: Iterable<SqlBlock>): Int {
  var c1stCount = 0
  var cLastCount = 0
  var wasAtLeastOneDelimiter = false

  var lastElement: TextRange? = null
  var lastDelimiter: TextRange? = null
  var lastRole = BlockRole.NOTHING
  for (block in flow) {
    val role = block.role
    when (role) {
      BlockRole.ELEMENT -> {
        // A newline between a delimiter and the next element counts as a line-ending delimiter.
        if (lastRole === BlockRole.DELIMITER && lastDelimiter != null && context.textContains(lastDelimiter.endOffset, block.range.startOffset, '\n')) {
          cLastCount++
        }
        lastElement = block.range
        lastRole = BlockRole.ELEMENT
      }
      BlockRole.DELIMITER -> {
        // A newline between an element and the next delimiter counts as a line-starting delimiter.
        if (lastRole === BlockRole.ELEMENT && lastElement != null && context.textContains(lastElement.endOffset, block.range.startOffset, '\n')) {
          c1stCount++
        }
        lastDelimiter = block.range
        lastRole = BlockRole.DELIMITER
        wasAtLeastOneDelimiter = true
      }
    }
  }
  // For example, "a,\n b,\n c" counts cLast 2 and c1st 0, giving 2. A tie with delimiters present
  // gives -1, and no delimiters gives 0.
  return when {
    cLastCount > c1stCount -> 2
    c1stCount > cLastCount -> 1
    wasAtLeastOneDelimiter -> -1
    else -> 0
  }
}
