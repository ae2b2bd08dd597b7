/*
 * Holds per-run formatting state: the document text, the resolved dialect, the common and SQL code
 * style settings, and thresholds derived from the right margin and indent size, all fixed at
 * construction. Its factory methods build Spacing objects whose keep-line-break flag and
 * blank-line limit come from those settings. Its text queries inspect the raw text between nodes
 * or before an offset, for example to recover a line's indent.
 */
package com.intellij.sql.formatter.model

import com.intellij.database.Dbms
import com.intellij.database.util.SqlDialects
import com.intellij.database.util.replicate
import com.intellij.formatting.Block
import com.intellij.formatting.Spacing
import com.intellij.lang.ASTNode
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.sql.toInt
import com.intellij.sql.dialects.SqlLanguageDialect
import com.intellij.sql.formatter.settings.SqlCodeStyleSettings
import com.intellij.sql.psi.SqlFile
import com.intellij.sql.psi.SqlLanguage

class SqlFormattingContext(
  val text: CharSequence,
  val file: PsiFile,
  val settings: CodeStyleSettings,
  val reformatting: Boolean
) {
  /**
   * Falls back to the generic dialect when the file is not an SqlFile or its sqlLanguage is null.
   */
  val dialect: SqlLanguageDialect = (file as? SqlFile)?.sqlLanguage ?: SqlDialects.getGenericDialect()
  val knownDialect = dialect != SqlDialects.getGenericDialect()
  val com: CommonCodeStyleSettings = settings.getCommonSettings(SqlLanguage.INSTANCE)
  val sql: SqlCodeStyleSettings = settings.getCustomSettings(SqlCodeStyleSettings::class.java)
  val justAdjust = !reformatting
  /**
   * rightMargin and indentSize are computed getters over settings and file, which are already set,
   * so reading them here works even though they are declared below.
   */
  val margin = rightMargin
  /**
   * Line breaks are kept either by setting or whenever the run only adjusts rather than reformats;
   * klb is the default keepLB for most factories below.
   */
  val klb = com.KEEP_LINE_BREAKS || justAdjust
  /**
   * For example, a margin of 120 gives a minimum threshold of 72 under integer division.
   */
  val lengthThresholdMin = margin * 3 / 5
  val lengthThresholdMax = margin
  val singleIndent = replicate(" ", indentSize)

  fun textContainsBetween(node1: ASTNode, node2: ASTNode, c: Char): Boolean {
    return textContains(node1.textRange.endOffset, node2.startOffset, c)
  }

  fun textContains(range: TextRange, c: Char): Boolean {
    return textContains(range.startOffset, range.endOffset, c)
  }

  fun textContains(from: Int, till: Int, c: Char): Boolean {
    // An empty or inverted range, such as adjacent nodes whose end and start offsets are equal,
    // yields false without slicing the text.
    if (from >= till) return false
    return text.subSequence(from, till).contains(c)
  }

  fun makeBreak(space: Boolean = true): Spacing {
    // Gives one space, or none, with at least one line feed, keeping existing breaks up to the
    // configured number of blank lines.
    return Spacing.createSpacing(space.toInt(), space.toInt(), 1, true, sql.IMP_COMMON_KEEP_BLANK_LINES_IN_CODE)
  }

  fun makeBreakSafeSpace(): Spacing {
    return Spacing.createSpacing(0, 1, 1, true, sql.IMP_COMMON_KEEP_BLANK_LINES_IN_CODE)
  }

  fun makeAutoSpacing(keepLB: Boolean = this.klb): Spacing {
    return Spacing.createSpacing(0, 1, 0, keepLB, if (keepLB) sql.IMP_COMMON_KEEP_BLANK_LINES_IN_CODE else 0)
  }

  fun makeSafeSpacing(keepLB: Boolean = this.klb): Spacing {
    return Spacing.createSafeSpacing(keepLB, if (keepLB) sql.IMP_COMMON_KEEP_BLANK_LINES_IN_CODE else 0)
  }

  fun makeSpace(space: Boolean = true): Spacing {
    return Spacing.createSpacing(space.toInt(), space.toInt(), 0, klb, 0)
  }

  fun makeSpace(space: Boolean = true, keepLB: Boolean): Spacing {
    return Spacing.createSpacing(space.toInt(), space.toInt(), 0, keepLB, 0)
  }

  fun makeNoSpace(keepLB: Boolean = this.klb): Spacing {
    return Spacing.createSpacing(0, 0, 0, keepLB, 0)
  }

  fun makeBreakOrSpace(brk: Boolean, space: Boolean = true): Spacing {
    return Spacing.createSpacing(space.toInt(), space.toInt(), brk.toInt(), klb, 0)
  }

  fun makeSmartSpacing(shape: Shape, range: TextRange, space: Boolean = true, keepLB: Boolean = this.klb): Spacing {
    return when (shape) {
      Shape.EXPAND -> makeBreak()
      Shape.COLLAPSE -> makeSpace(space)
      // Inserts a line feed only if the text in range ends up spanning several lines; otherwise it
      // gives one space or none.
      Shape.AUTO -> Spacing.createDependentLFSpacing(space.toInt(), space.toInt(), range, keepLB, 0)
      else -> makeAutoSpacing(true)
    }
  }

  /**
   * The extra spaces are appended after the line indent, never combined with singleIndent.
   */
  fun currIndentOf(block: Block, absolute: Boolean = false, plusSpaces: Int): String {
    return currIndentOf(block.textRange.startOffset, absolute, false) + replicate(" ", plusSpaces)
  }

  fun currIndentOf(block: Block, absolute: Boolean = false, plus: Boolean = false): String {
    return currIndentOf(block.textRange.startOffset, absolute, plus)
  }

  // Leading whitespace of the line that contains the offset
  private fun currIndentOf(offset: Int, absolute: Boolean = false, plus: Boolean = false): String {
    // Walks back to the line start while p2 tracks the leftmost non-whitespace character. For "  x
    // = y" with the offset at y, the indent is the two leading spaces. If only whitespace precedes
    // the offset, the indent runs up to the offset.
    var i = offset
    var p2 = offset
    while (i > 0 && text[i - 1] != '\n') {
      i--
      if (!text[i].isWhitespace()) p2 = i
    }

    var theIndent = text.subSequence(i, p2).toString()
    // Pads to the block's column; in the example above, four more spaces give six, y's column.
    if (absolute && p2 < offset) {
      theIndent += replicate(" ", offset - p2)
    }
    if (plus) {
      theIndent += singleIndent
    }
    return theIndent
  }

  fun isInPosition1(block: Block): Boolean {
    return isInPosition1(block.textRange.startOffset)
  }

  fun isInPosition1(offset: Int): Boolean {
    // Offset 0 counts as the first column, while an offset past the end of the text counts as not.
    if (offset == 0) return true
    require(offset >= 0) { "Negative offset $offset" }

    if (offset > text.length) return false
    val c = text[offset - 1]
    // Either line terminator just before the offset means the block starts its line.
    return c == '\n' || c == '\r'
  }

  fun isDialect(dbms: Dbms): Boolean {
    return dialect.dbms === dbms
  }

  private val rightMargin: Int
    get() = settings.getRightMargin(SqlLanguage.INSTANCE)

  private val indentSize: Int
    get() = settings.getIndentSize(file.fileType)
}
