package com.intellij.sql.formatter.model

import com.intellij.lang.ASTNode
import com.intellij.openapi.util.TextRange

/**
 * Returns the receiver so a new block can be set up and added in one expression.
 */
fun <B : SqlNodeBlock> B.withSetup(parent: SqlBlock, mainNode: ASTNode): B = apply { setup(parent, mainNode) }

fun <B : SqlRangeBlock> B.withSetup(parent: SqlBlock, nodes: List<ASTNode>): B = apply { setup(parent, nodes) }

/**
 * Spans the outer node's full text range while taking its children as the member nodes.
 */
fun <B : SqlRangeBlock> B.withSetup(parent: SqlBlock, outerNode: ASTNode): B = apply { setup(parent, outerNode.textRange, listChildren(outerNode)) }

fun <B : SqlRangeBlock> B.withSetup(parent: SqlBlock, range: TextRange, nodes: List<ASTNode>): B = apply { setup(parent, range, nodes) }

fun <B : SqlLeafBlock> B.withSetup(parent: SqlBlock, node: ASTNode): B = apply { setup(parent, node) }

fun <B : SqlBlock> B.withRole(role: BlockRole): B = apply { this.role = role }
