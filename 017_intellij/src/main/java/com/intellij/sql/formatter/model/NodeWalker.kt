/*
 * Splits a parent block's list of AST nodes into nested formatting blocks, walking the list left
 * to right with a cursor. At a node whose element type has a FlowPattern, the following nodes are
 * fed to that pattern until it accepts or rejects, and the accepted span becomes one block made by
 * the pattern's constructor. Any other node gets a block from parentBlock. Every block is set up,
 * added to parentBlock in list order, and the cursor moves past its nodes. processAll drives the
 * loop, and each iteration moves the cursor forward by at least one node, so it ends.
 */
package com.intellij.sql.formatter.model

import com.intellij.lang.ASTNode
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.intellij.sql.formatter.model.BlockRole.NOTHING
import kotlin.math.min

class NodeWalker(val parentBlock: SqlFlowBlock, val nodes: List<ASTNode>, val patterns: Map<IElementType, FlowPattern>) {

  /**
   * n is read once at construction, so the nodes list must not change while walking.
   */
  val n = nodes.size
  var currIndex = 0
    private set
  var currNode: ASTNode? = when {
    n > 0 -> nodes.first()
    else -> null
  }
    private set
  var currType: IElementType? = currNode?.elementType
    private set

  fun advance() {
    advance(currIndex + 1)
  }

  /**
   * Moving to n or beyond leaves currNode and currType null, which theEnd then reports.
   */
  fun advance(toIndex: Int) {
    currIndex = toIndex
    if (currIndex < n) {
      val theNode = nodes[currIndex]
      currNode = theNode
      currType = theNode.elementType
    } else {
      currNode = null
      currType = null
    }
  }

  fun processAll() {
    while (!this.theEnd) processIteration()
  }

  val theEnd get() = currIndex >= n

  private fun processIteration() {
    when (val t = currType) {
      null -> throw IllegalStateException("Something has gone wrong")
      in patterns -> {
        val pattern = patterns[t]

        // feed the pattern with a sequence of nodes
        var k = currIndex + 1
        var acceptedTill = 0
        // With limitLength 3 and currIndex 5, k starts at 6 and nLimited is min(8, n), so at most
        // three positions are fed; position n feeds null to signal the end of the list.
        val nLimited = if (pattern!!.limitLength() == Int.MAX_VALUE) n else min(k + pattern.limitLength() - 1, n)
        while (k <= nLimited && acceptedTill == 0) {
          var node = if (k < n) nodes[k] else null
          // Whitespace and error elements are not fed to the pattern, but they still count toward
          // the length limit and can fall inside the accepted span.
          if (node is PsiErrorElement || node != null && node.elementType === TokenType.WHITE_SPACE) {
            // ignore
          }
          else {
            val r = pattern.input(node)

            // REJECT's -1 stops the loop and later yields a negative size; any nonzero
            // acceptedTill also stops the loop.
            if (r === StepResult.REJECT) acceptedTill = -1

            // ACCEPT_EXCLUSIVE ends the span just before node k, ACCEPT_INCLUSIVE just after it.
            if (r === StepResult.ACCEPT_EXCLUSIVE) acceptedTill = k
            else if (r === StepResult.ACCEPT_INCLUSIVE) acceptedTill = k + 1
          }

          k++
        }

        // The pattern may drop trailing nodes one at a time; it can shrink the span back to
        // currIndex, which then falls through to a plain block.
        while (acceptedTill > currIndex && pattern.rollback(nodes[acceptedTill - 1])) acceptedTill--

        // delegate processing to corresponding block
        when (val size = acceptedTill - currIndex) {
          // Size 1 means only the pattern's head node; a size below 1 (reject, no decision, or
          // full rollback) gets an ordinary block instead.
          1 -> processCurrent(pattern.blockConstructor.invoke(), pattern.role)
          else -> when {
            size < 2 -> processCurrent()
            else -> {
              val newBlock = pattern.blockConstructor.invoke()
              // Spans of two or more nodes need a range block; otherwise InternalException reports
              // the parent, the block class, the nodes and their source text.
              val block = try {
                newBlock as SqlRangeBlock
              } catch (cce: ClassCastException) {
                throw InternalException("""
                |Problem with processing flow in the ${parentBlock::class.simpleName}:
                |Failed to setup ${newBlock::class.simpleName} as a SqlRangeBlock for $size AST nodes.
                |${"AST nodes: " + nodes.subList(currIndex, acceptedTill).joinToString { "\n|\t$it" }}
                |Text:
                |---- 8< ----
                |${parentBlock.context.text.subSequence(nodes[currIndex].startOffset, nodes[acceptedTill - 1].getTextRange().endOffset)}
                |---- >8 ----
              """.trimMargin(), cce)
              }
              processSequence(acceptedTill, block, pattern.role)
            }
          }
        }
      }
      else -> processCurrent()
    }
  }

  private fun processCurrent() {
    if (currNode == null) throw IllegalStateException(
      if (theEnd) "The end of list is reached"
      else "Something has gone wrong: the node is null when the index is $currIndex of $n"
    )

    val theNode = currNode as ASTNode
    val newBlock = parentBlock.makeBlock(theNode)
    // A role already set by makeBlock is kept; only NOTHING is replaced by the parent's choice.
    if (newBlock.role === NOTHING) newBlock.role = parentBlock.determineRole(theNode)
    parentBlock.addNestedBlock(newBlock)

    advance()
  }

  private fun processCurrent(
      newBlock: SqlBlock,
      role: BlockRole
  ) {
    if (currNode == null) throw IllegalStateException(
      if (theEnd) "The end of list is reached"
      else "Something has gone wrong: the node is null when the index is $currIndex of $n"
    )

    val theNode = currNode as ASTNode
    when {
      // Setup depends on the block kind; a range block gets a one-element list.
      newBlock is SqlNodeBlock -> newBlock.setup(parentBlock, theNode)
      newBlock is SqlRangeBlock -> newBlock.setup(parentBlock, listOf(theNode))
      newBlock is SqlLeafBlock -> newBlock.setup(parentBlock, theNode)
      newBlock is SqlRootBlock -> throw IllegalArgumentException("Cannot create a root block from NodeWalker")
    }

    // NOTHING keeps whatever role the block already has.
    if (role !== NOTHING) newBlock.role = role

    parentBlock.addNestedBlock(newBlock)

    advance()
  }

  private fun processSequence(
      till: Int,
      newBlock: SqlRangeBlock,
      role: BlockRole
  ) {
    assert(till <= n) { "Sublist exceeds the node list: till $till of $n" }

    // till is exclusive, so the span ends at till minus one and the cursor lands on the first node
    // after it.
    val subList = nodes.subList(currIndex, till)
    newBlock.setup(parentBlock, subList)
    if (role !== NOTHING) newBlock.role = role

    parentBlock.addNestedBlock(newBlock)

    advance(till)
  }

  class InternalException(message: String, exception: Exception?) : RuntimeException(message, exception)
}
