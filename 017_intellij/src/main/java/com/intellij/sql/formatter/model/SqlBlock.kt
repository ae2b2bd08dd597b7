/*
 * Sealed base for the SQL formatter's block tree, implementing the platform formatting Block
 * interface. Each block carries a role, a shape and an optional wrap, indent and alignment.
 * Subclasses supply the parent, context, range and children, plus the analyze and refine steps
 * that fill these values in. When a value is still null and context.justAdjust is true, the wrap,
 * indent and alignment getters first run analyze and then refine on the parent, so the value
 * exists before it is read. Top-level withSetup and withRole helpers set up a block or assign its
 * role and return the same block for chaining.
 */
package com.intellij.sql.formatter.model

import com.intellij.formatting.Alignment
import com.intellij.formatting.Block
import com.intellij.formatting.ChildAttributes
import com.intellij.formatting.FormattingModelDumper
import com.intellij.formatting.Indent
import com.intellij.formatting.Spacing
import com.intellij.formatting.Wrap
import com.intellij.lang.ASTNode
import com.intellij.openapi.util.TextRange

sealed class SqlBlock : Block {

  var role = BlockRole.NOTHING
  var shape = Shape.NONE

  /**
   * Null means not yet computed; the getters below treat it as a cue to run the parent's
   * processing.
   */
  var myWrap: Wrap? = null
  var myIndent: Indent? = null
  var myAlign: Alignment? = null

  abstract val parent: SqlBlock?
  abstract val context: SqlFormattingContext
  abstract val range: TextRange
  abstract val minLength: Int

  open fun defaultChildIndent(block: SqlBlock) = NONE_INDENT

  abstract override fun getSubBlocks(): List<SqlBlock>
  final override fun getWrap(): Wrap? {
    if (myWrap == null) ensureModelProcessed()
    return myWrap
  }

  final override fun getIndent(): Indent {
    if (myIndent == null) ensureModelProcessed()
    // An indent still null after processing falls back to the parent's defaultChildIndent, or to
    // NONE_INDENT for a block without a parent.
    return myIndent ?: (parent?.defaultChildIndent(this) ?: NONE_INDENT)
  }

  final override fun getAlignment(): Alignment? {
    if (myAlign == null) ensureModelProcessed()
    return myAlign
  }

  /**
   * Runs analyze before refine on the parent; it does nothing unless justAdjust is set, and it
   * runs again on every call while the field stays null.
   */
  private fun ensureModelProcessed() {
    if (context.justAdjust) {
      parent?.analyze()
      parent?.refine()
    }
  }

  open fun requiresPrecedingBreak() = myWrap.isAlways()

  open fun requiresFollowingBreak() = false

  open fun incomplete(): Boolean = false

  open fun getNewLineIdent(blocks: AdjacentBlocks): String? = null

  abstract fun analyze()
  abstract fun refine()

  /**
   * Climbs the parent chain until some block overrides this; it yields null at a top block that
   * does not override it.
   */
  open fun getTransitiveWrap(): Wrap? = parent?.getTransitiveWrap()

  /**
   * Compared by identity; false for a block with no parent.
   */
  fun isFirst() = parent?.firstNestedBlock === this

  abstract val firstNestedBlock: SqlBlock?
  abstract val lastNestedBlock: SqlBlock?

  open fun getFirstLeafBlock(): SqlLeafBlock? = firstNestedBlock?.getFirstLeafBlock()
  /**
   * Each level delegates to its last nested block, giving null as soon as a level has none.
   */
  open fun getLastLeafBlock(): SqlLeafBlock? = lastNestedBlock?.getLastLeafBlock()

  abstract operator fun contains(c: Char): Boolean

  fun dump(): String = FormattingModelDumper.dumpFormattingModelToString(this)

  override fun getTextRange() = range

  /**
   * No spacing rules are given here: null for every pair of children.
   */
  override fun getSpacing(child1: Block?, child2: Block) = null as Spacing?

  override fun getChildAttributes(newChildIndex: Int) = ChildAttributes(NONE_INDENT, null)

  override fun isIncomplete() = false

  //// DEBUG stuff
  @Suppress("MemberVisibilityCanBePrivate")
  open fun getDebugName(): String = StringBuilder().run {
    // With role code X, class SqlNodeBlock, suffix s, minLength 4 and shape EXPAND, the result is
    // "X: Node(s) [4] ▣ ".
    if (role.exists) {
      append(role.code).append(':').append(' ')
    }

    val simpleName = this@SqlBlock::class.java.simpleName.removePrefix("Sql").removeSuffix("Block")
    append(simpleName)

    getDebugNameSuffix()?.let { append('(').append(it).append(')') }

    // minLength is shown only when it is at least 1 and below Int.MAX_VALUE.
    if (minLength > 0 && minLength < Int.MAX_VALUE) append(' ').append('[').append(minLength).append(']')

    val shapeChar = when (shape) {
      Shape.NONE -> 0.toChar()
      Shape.COLLAPSE -> '▱'
      Shape.AUTO -> '◒'
      Shape.EXPAND -> '▣'
    }

    // The NUL character chosen for NONE is never appended, because this check skips NONE.
    if (shape.exists) {
      append(' ').append(shapeChar).append(' ')
    }

    toString()
  }

  protected open fun getDebugNameSuffix(): String? = null

  override fun toString(): String = getDebugName()
}

/**
 * Each withSetup overload calls the matching setup and returns the receiver, so a block can be
 * created and set up in one expression.
 */
fun <B : SqlNodeBlock> B.withSetup(parent: SqlBlock, mainNode: ASTNode): B = apply { setup(parent, mainNode) }

fun <B : SqlRangeBlock> B.withSetup(parent: SqlBlock, nodes: List<ASTNode>): B = apply { setup(parent, nodes) }

/**
 * Uses the outer node's whole text range, with listChildren(outerNode) as the node list.
 */
fun <B : SqlRangeBlock> B.withSetup(parent: SqlBlock, outerNode: ASTNode): B = apply { setup(parent, outerNode.textRange, listChildren(outerNode)) }

fun <B : SqlRangeBlock> B.withSetup(parent: SqlBlock, range: TextRange, nodes: List<ASTNode>): B = apply { setup(parent, range, nodes) }

fun <B : SqlLeafBlock> B.withSetup(parent: SqlBlock, node: ASTNode): B = apply { setup(parent, node) }

fun <B : SqlBlock> B.withRole(role: BlockRole): B = apply { this.role = role }
