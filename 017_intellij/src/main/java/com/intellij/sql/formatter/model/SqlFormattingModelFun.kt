/*
 * Picks a formatter block class for each SQL syntax-tree node and provides helpers for searching
 * node lists and block lists. makeDefaultBlock is the entry point. It asks instantiateDefaultBlock
 * for a block, chosen by the node's token kind, runtime class, element type or type name, with
 * private createBlockFor helpers refining the choice by looking at children, leaves or the parent.
 * It then sets the block up against its parent. The list helpers work on flattened child lists
 * using explicit index bounds, and the Iterable helpers search sibling blocks by role, element
 * type or class.
 */
package com.intellij.sql.formatter.model

import com.intellij.database.model.ObjectKind
import com.intellij.formatting.Alignment
import com.intellij.formatting.Wrap
import com.intellij.formatting.WrapImpl
import com.intellij.lang.ASTNode
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.tree.IElementType
import com.intellij.sql.com.intellij.sql.formatter.model.SqlColumnAliasCortegeBlock
import com.intellij.sql.firstLeaf
import com.intellij.sql.formatter.settings.SqlCodeStyleConst
import com.intellij.sql.getMeaningfulChildType
import com.intellij.sql.isComplex
import com.intellij.sql.isKeyWord
import com.intellij.sql.isSymbol
import com.intellij.sql.isWhitespace
import com.intellij.sql.isWhitespaceOrComment
import com.intellij.sql.lastLeaf
import com.intellij.sql.matchPhrase
import com.intellij.sql.psi.IsExternal
import com.intellij.sql.psi.SqlCommonKeywords
import com.intellij.sql.psi.SqlCommonKeywords.SQL_IS
import com.intellij.sql.psi.SqlCommonKeywords.SQL_TABLE
import com.intellij.sql.psi.SqlCommonTokens.SQL_COMMA
import com.intellij.sql.psi.SqlCommonTokens.SQL_OP_ASSIGN
import com.intellij.sql.psi.SqlCompositeElementTypes
import com.intellij.sql.psi.SqlCompositeElementTypes.*
import com.intellij.sql.psi.SqlDdlStatement
import com.intellij.sql.psi.SqlElementTypes
import com.intellij.sql.psi.SqlElementTypes.SQL_DUMMY_BLOCK
import com.intellij.sql.psi.SqlKeywordTokenType
import com.intellij.sql.psi.impl.SqlBlockStatementImpl
import com.intellij.sql.psi.impl.SqlColumnAliasListImpl
import com.intellij.sql.psi.impl.SqlDropStatementImpl
import com.intellij.sql.psi.stubs.SqlFileElementType
import com.intellij.util.containers.JBIterable
import kotlin.math.min

/**
 * Element types that instantiateDefaultBlock sends to createBlockForConstraint, which then picks a
 * subtype from the node's first and last leaves.
 */
val CONSTRAINT_TYPES: Set<IElementType> = setOf(
  SqlCompositeElementTypes.SQL_CONSTRAINT_DEFINITION,
  SqlCompositeElementTypes.SQL_NOT_NULL_CONSTRAINT_DEFINITION,
  SqlCompositeElementTypes.SQL_NULLABLE_CONSTRAINT_DEFINITION,
  SqlCompositeElementTypes.SQL_CHECK_CONSTRAINT_DEFINITION,
  SqlCompositeElementTypes.SQL_DEFAULT_CONSTRAINT_DEFINITION,
  SqlCompositeElementTypes.SQL_COLLATE_CONSTRAINT_DEFINITION,
  SqlCompositeElementTypes.SQL_UNIQUE_CONSTRAINT_DEFINITION,
  SqlCompositeElementTypes.SQL_PRIMARY_KEY_DEFINITION,
  SqlCompositeElementTypes.SQL_FOREIGN_KEY_DEFINITION
)

/**
 * Setup depends on the block kind: node and leaf blocks bind to the node itself, while a range
 * block gets the node's full text range plus its children flattened through dummy blocks with
 * whitespace removed. A block of any other kind is returned without setup.
 */
fun makeDefaultBlock(parent: SqlBlock, node: ASTNode): SqlBlock = instantiateDefaultBlock(node).apply {
  when (this) {
    is SqlNodeBlock -> setup(parent, node)
    is SqlLeafBlock -> setup(parent, node)
    is SqlRangeBlock -> setup(parent, node.textRange, node.listChildren())
  }
}

/**
 * The first matching branch wins, so order matters. Keyword tokens and symbols are tested before
 * any class or type check. Node-level IsExternal comes before type-level IsExternal. For example,
 * the AS keyword yields SqlAS and any other keyword token yields SqlKeyword.
 */
fun instantiateDefaultBlock(node: ASTNode): SqlBlock {
  val type = node.elementType
  return when {
    type is SqlKeywordTokenType -> if (type == SqlCommonKeywords.SQL_AS) SqlAS() else SqlKeyword()
    isSymbol(node) -> if (type == SQL_COMMA) SqlComma() else SqlSymbol()
    node is IsExternal -> SqlLeafBlock()
    node is PsiErrorElement -> SqlErrorBlock()
    node is SqlColumnAliasListImpl -> SqlColumnAliasCortegeBlock()

    type is IsExternal -> SqlLeafBlock()
    type in LITERAL_TYPES -> SqlLiteral()

    //comments
    type in LINE_COMMENT_TYPES -> SqlLineComment()
    type in BLOCK_COMMENT_TYPES -> SqlBlockComment()

    // statement
    type == SQL_BLOCK_STATEMENT -> SqlBlockStatementBlock()

    // queries
    type == SQL_SELECT_STATEMENT
    || type == SQL_QUERY_EXPRESSION
    || type == SQL_UNION_EXPRESSION -> SqlQueryBlock()
    type == SQL_INSERT_STATEMENT
    || type == SQL_UPDATE_STATEMENT
    || type == SQL_DELETE_STATEMENT -> SqlQueryBlock()
    type == SQL_VALUES_EXPRESSION -> SqlQueryBlock()
    type == SqlCompositeElementTypes.SQL_MERGE_STATEMENT -> SqlMergeBlock()
    type == SqlCompositeElementTypes.SQL_PARENTHESIZED_QUERY_EXPRESSION -> SqlParenthesizedSubqueryBlock()

    // expressions
    type == SQL_IDENTIFIER -> createBlockForIdentifier(node)
    type == SqlCompositeElementTypes.SQL_BINARY_EXPRESSION -> createBlockForBinaryExpression(node)
    type == SqlCompositeElementTypes.SQL_CASE_EXPRESSION -> SqlCaseExpressionBlock()
    type == SqlCompositeElementTypes.SQL_REFERENCE_LIST -> SqlCortegeBlock()
    type == SqlElementTypes.SQL_PARENTHESIZED_EXPRESSION -> createBlockForParenthesizedExpression(node)
    type == SqlCompositeElementTypes.SQL_FUNCTION_CALL -> SqlFunctionCallBlock()

    // definitions
    type == SqlCompositeElementTypes.SQL_CREATE_TABLE_STATEMENT -> SqlCreateTableBlock()
    type == SQL_CREATE_SCHEMA_STATEMENT -> SqlCreateSchemaBlock()
    type == SQL_COLUMN_DEFINITION -> SqlColumnBlock()
    type == SQL_FOREIGN_KEY_REFERENCES_CLAUSE -> SqlForeignKeyReferencesBlock()
    type == SQL_FOREIGN_KEY_CASCADE_OPTION
    || type == SQL_CONSTRAINT_CHARACTERISTIC_CLAUSE -> SqlConstraintDetailBlock()
    type == SQL_ALTER_TABLE_STATEMENT -> SqlAlterTableBlock()
    type == SQL_ALTER_INSTRUCTION -> SqlAlterInstructionBlock()

    // views
    type == SqlCompositeElementTypes.SQL_CREATE_VIEW_STATEMENT
    || type == SqlCompositeElementTypes.SQL_CREATE_MATERIALIZED_VIEW_STATEMENT -> SqlViewBlock()

    // routines
    type == SQL_CREATE_PROCEDURE_STATEMENT
    || type == SQL_CREATE_FUNCTION_STATEMENT -> SqlRoutineBlock()
    type == SQL_PROCEDURE_DEFINITION
    || type == SQL_FUNCTION_DEFINITION -> SqlRoutineBlock()

    // statements with body
    type == SQL_IF_STATEMENT -> SqlForkBlock()
    type == SQL_THEN_CLAUSE
    || type == SQL_ELSE_CLAUSE -> SqlForkSectionBlock()
    type == SQL_ELSEIF_CLAUSE -> SqlElsifSectionBlock()
    type == SQL_LOOP_STATEMENT
    || type == SQL_WHILE_LOOP_STATEMENT
    || type == SQL_REPEAT_LOOP_STATEMENT
    || type == SQL_FOR_LOOP_STATEMENT -> SqlLoopBlock()

    // statements simple
    type == SqlCompositeElementTypes.SQL_SET_ASSIGNMENT -> SqlAssignmentBlock()
    type == SqlCompositeElementTypes.SQL_STATEMENT -> createBlockForStatement(node)

    // misc
    type == SQL_BATCH_BLOCK -> SqlBatchBlock()
    type == SQL_CREATE_TRIGGER_STATEMENT -> SqlTriggerBlock()
    type == SqlCompositeElementTypes.SQL_CREATE_ASSERTION_STATEMENT -> SqlCreateExoticBlock()
    type == SqlCompositeElementTypes.SQL_GENERIC_SETTINGS_CLAUSE -> SqlGenericSettingBlock()
    type == SQL_GENERIC_DROP_STATEMENT -> createDropBlock(node)

    // A type element whose first leaf is the TABLE keyword gets the table-type block; every other
    // type element gets the simple one.
    type == SQL_TYPE_ELEMENT -> if (firstLeaf(node).elementType == SQL_TABLE) SqlTableTypeBlock() else SqlSimpleTypeBlock()
    type == SQL_TYPE_PARAMETER_LIST -> SqlTypeParameterListBlock()

    type in CONSTRAINT_TYPES -> createBlockForConstraint(node)

    // Anything not matched by then is compared by its type's string name for dialect-specific
    // statements. Failing that, it is classified by PSI class, keyword-ness and complexity, with
    // SqlLeafBlock as the last resort.
    type is SqlFileElementType -> SqlFileBlock()

    else -> when (type.toString()) {
      "ORA_CREATE_PACKAGE_STATEMENT",
      "ORA_CREATE_PACKAGE_BODY_STATEMENT",
      "ORA_CREATE_TYPE_BODY_STATEMENT" -> SqlOraPackageBlock()
      "ORA_CREATE_TYPE_STATEMENT",
      "MSSQL_CREATE_TYPE_STATEMENT" -> SqlCreateTypeBlock()
      "ORA_CONDITIONAL_FLAG_REFERENCE" -> SqlIdentifier()
      "SQLITE_CREATE_VIRTUAL_TABLE_STATEMENT" -> SqlCreateTableBlock()

      else -> if (node is SqlBlockStatementImpl) SqlBlockStatementBlock()
      else if (node is SqlDdlStatement) SqlDdlStatementBlock()
      else if (isKeyWord(node)) SqlKeyword()
      else if (isComplex(node)) SqlUnsortedBlock()
      else SqlLeafBlock()
    }
  }
}

/**
 * A comma at meaningful-child position 2 marks a comma-separated list inside the parentheses,
 * which becomes a cortege block; otherwise the node is a plain parenthesized expression.
 */
private fun createBlockForParenthesizedExpression(node: ASTNode): SqlRangeBlock {
  return if (node.getMeaningfulChildType(2) == SQL_COMMA) SqlCortegeBlock()
  else SqlParenthesizedExpressionBlock()
}

/**
 * An assignment operator at meaningful position 1 wins first. Otherwise, a special or boolean
 * literal at position 2 after a generic element or IS keyword at position 1 gives the
 * nullability-check block. Every other shape is an ordinary binary expression.
 */
private fun createBlockForBinaryExpression(node: ASTNode): SqlNodeBlock {
  val t2 = node.getMeaningfulChildType(1)
  if (t2 == SQL_OP_ASSIGN) return SqlAssignmentBlock()

  val t3 = node.getMeaningfulChildType(2)
  if ((t3 == SQL_SPECIAL_LITERAL || t3 == SQL_BOOLEAN_LITERAL)
      && (t2 == SQL_GENERIC_ELEMENT || t2 == SQL_IS)) {
    return SqlNullabilityCheckBlock()
  }

  return SqlBinaryExpressionBlock()
}

/**
 * Only the very first child node is inspected, so a statement is treated as a query only when that
 * child is a WITH clause.
 */
private fun createBlockForStatement(node: ASTNode): SqlBlock {
  val t2 = node.firstChildNode?.elementType
  return if (t2 == SQL_WITH_CLAUSE) SqlQueryBlock() else SqlStatementBlock()
}

/**
 * The choice depends on the parent: an identifier directly under an AS expression is an alias, and
 * anywhere else it is a plain identifier.
 */
private fun createBlockForIdentifier(node: ASTNode): SqlLeafBlock {
  val t2 = node.treeParent.elementType
  return if (t2 == SQL_AS_EXPRESSION) SqlAlias() else SqlIdentifier()
}

/**
 * The checks run in order. A constraint starting with CONSTRAINT is always named, even if its last
 * leaf is NULL. A leading DEFAULT comes next, then a trailing NULL gives the nullability block.
 */
private fun createBlockForConstraint(node: ASTNode): SqlBlock {
  val t2 = firstLeaf(node).elementType
  val t3 = lastLeaf(node).elementType
  return when {
    t2 == SqlCommonKeywords.SQL_CONSTRAINT -> SqlNamedConstraintDefinitionBlock()

    t2 == SqlCommonKeywords.SQL_DEFAULT -> SqlColumnDefaultBlock()
    t3 == SqlCommonKeywords.SQL_NULL -> SqlColumnNullabilityBlock()

    else -> SqlConstraintDefinitionBlock()
  }
}

/**
 * Nodes that are not SqlDropStatementImpl, or that report no target, fall back to UNKNOWN_OBJECT.
 * Only a ROUTINE target selects the drop-routine block; everything else is a plain statement
 * block.
 */
private fun createDropBlock(node: ASTNode): SqlBlock {
  val targetType = (node as? SqlDropStatementImpl)?.getTargetType() ?: ObjectKind.UNKNOWN_OBJECT
  return if (targetType == ObjectKind.ROUTINE) SqlDropRoutineBlock()
  else SqlStatementBlock()
}

/**
 * Runs the initializer with the block as both receiver and argument, then returns that same block
 * so construction and configuration can be chained.
 */
fun <B : SqlBlock> B.init(initializer: B.(B) -> Unit): B {
  initializer(this)
  return this
}

/**
 * Starts from the parent, so the block itself is never returned. It walks upward and returns the
 * nearest ancestor of type B, or null at the root.
 */
private inline fun <reified B: SqlBlock> SqlBlock.findParent(): B? {
  var p = parent
  while (p != null) {
    if (p is B) return p
    p = p.parent
  }
  return null
}

/**
 * A range block has a primary node only when it wraps exactly one nested block, and then it
 * recurses into that block. Wrapping zero or several blocks gives null.
 */
fun SqlBlock.primaryNode(): ASTNode? = when(this) {
  is SqlLeafBlock -> node
  is SqlNodeBlock -> blockNode
  is SqlRangeBlock -> if (nestedBlocks.size == 1) (nestedBlocks[0] as SqlBlock).primaryNode() else null
  is SqlRootBlock -> blockNode
}

fun SqlBlock.primaryElementType(): IElementType? = primaryNode()?.elementType

/**
 * Flattens only SQL_DUMMY_BLOCK wrappers.
 */
fun ASTNode.listChildren(): List<ASTNode> = listChildren { false }

/**
 * Depth-first walk. A dummy block, or any node the predicate accepts, is never added itself; its
 * children are spliced in at its position, so the list keeps source order. Whitespace nodes are
 * dropped at every depth.
 */
fun ASTNode.listChildren(flatten: (ASTNode) -> Boolean): List<ASTNode> {
  val list = mutableListOf<ASTNode>()

  fun visit(parentNode: ASTNode) {
    var node: ASTNode? = parentNode.firstChildNode
    while (node != null) {
      val type = node.elementType
      if (type === SQL_DUMMY_BLOCK || flatten(node)) {
        visit(node)
      }
      else if (!isWhitespace(node)) {
        list.add(node)
      }
      node = node.treeNext
    }
  }

  visit(this)
  return list
}

/**
 * Searches the half-open range from since to min(till, size). A since at or past the end returns
 * notFound before the negative check runs; for example, since = 3 on a 3-element list gives -1. A
 * negative since below size throws.
 */
fun List<ASTNode>.indexOf(type: IElementType, since: Int = 0, till: Int = size, notFound: Int = -1): Int {
  if (since >= size) return notFound
  if (since < 0) throw IllegalArgumentException("Negative since = $since")
  val n = min(till, size)
  for (i in since until n) if (this[i].elementType == type) return i
  return notFound
}

/**
 * Same bounds and error rules as the single-type overload, but matches on membership in the set.
 */
fun List<ASTNode>.indexOf(types: Set<IElementType>, since: Int = 0, till: Int = size, notFound: Int = -1): Int {
  if (since >= size) return notFound
  if (since < 0) throw IllegalArgumentException("Negative since = $since")
  val n = min(till, size)
  for (i in since until n) if (this[i].elementType in types) return i
  return notFound
}

/**
 * Returns true only when the nodes starting at from have exactly the given types in order. Running
 * past the end returns false: from = 2 with three types on a 4-element list checks 5 > 4 and
 * fails. An empty pattern throws.
 */
fun List<ASTNode>.checkSubSequence(from: Int = 0, vararg subSequence: IElementType): Boolean {
  val m = subSequence.size
  if (m < 1) throw IllegalArgumentException("subSequence is empty")
  if (from + m > size) return false
  for (i in 0 until m) if (this[from + i].elementType != subSequence[i]) return false
  return true
}

/**
 * Finds the first maximal run of consecutive nodes satisfying the predicate, starting at since.
 * With matches at 2, 3 and 5 it returns 2..3. Returns null when nothing from since to the end
 * matches.
 */
fun List<ASTNode>.findConsequence(since: Int = 0, predicate: (ASTNode) -> Boolean): IntRange? {
  val n = size
  var s = since
  while (s < n && !predicate(this[s])) s++
  if (s == n) return null
  var f = s+1
  while (f < n && predicate(this[f])) f++
  return s until f
}

/**
 * Tries each start position from offset onward, skipping positions that begin with whitespace or a
 * comment. At each start the patterns are tried in array order. An earlier position beats an
 * earlier pattern, and the result records the pattern index, the begin index and the exclusive
 * end, begin + m.
 */
fun List<ASTNode>.findPhrase(offset: Int, patterns: Array<Array<IElementType>>): FindPhraseResult? {
  val n = size
  var k = offset
  while (k < n) {
    val begin = k++
    if (this[begin].isWhitespaceOrComment()) continue
    for ((i, types) in patterns.withIndex()) {
      val m = matchPhrase(this, begin, *types)
      if (m > 0) return FindPhraseResult(i, begin, begin + m)
    }
  }
  return null
}

/**
 * The last index included in the range, which for a range built with until is one less than the
 * exclusive end.
 */
val IntRange.finish: Int
  get() = endInclusive

fun makeLeftAlignment(): Alignment = Alignment.createAlignment(false, Alignment.Anchor.LEFT)
/**
 * Same left anchor as makeLeftAlignment, but created with backward shift allowed.
 */
fun makeLeftAlignmentBS(): Alignment = Alignment.createAlignment(true, Alignment.Anchor.LEFT)
fun makeRightAlignment(): Alignment = Alignment.createAlignment(false, Alignment.Anchor.RIGHT)

// maps an opening style code to the matching element-line code
@SqlCodeStyleConst.ElementsLineMagicValues
fun openingToElLine(@SqlCodeStyleConst.OpeningMagicValues opening: Int): Int = when (opening) {
  // Opening 1 maps to 1; openings 2, 3 and 4 all collapse to 3; every other value maps to 0.
  1 -> 1
  2, 3, 4 -> 3
  else -> 0
}

/**
 * Only a WrapImpl exposes its type. A null wrap or any other Wrap implementation gives null, so
 * isAlways is false for them.
 */
fun Wrap?.getType(): WrapImpl.Type? = (this as? WrapImpl)?.type
fun Wrap?.isAlways() = getType() == WrapImpl.Type.WRAP_ALWAYS

fun Iterable<SqlBlock>.skip(count: Int): JBIterable<SqlBlock> = JBIterable.from(this).skip(count)
fun Iterable<SqlBlock>.find(role: BlockRole): SqlBlock? = firstOrNull { it.role == role }
/**
 * Compares primaryElementType, so a range block wrapping several blocks never matches here.
 */
fun Iterable<SqlBlock>.find(type: IElementType): SqlBlock? = firstOrNull { it.primaryElementType() == type }

/**
 * Returns the first block that is an instance of B, or null when none is.
 */
private inline fun <reified B: SqlBlock> Iterable<SqlBlock>.find(): B? {
  for (it in this) if (it is B) return it
  return null
}

fun Iterable<SqlBlock>.filter(role: BlockRole): JBIterable<SqlBlock> = JBIterable.from(this).filter { it.role == role }
fun Iterable<SqlBlock>.filter(role1: BlockRole, role2: BlockRole): JBIterable<SqlBlock> = JBIterable.from(this).filter { it.role == role1 || it.role == role2 }
/**
 * Unlike find(type), this matches on blockElementTypes and keeps only SqlSingleNodeBlock
 * instances, so leaf and range blocks are always excluded.
 */
fun Iterable<SqlBlock>.filter(type: IElementType): JBIterable<SqlBlock> = JBIterable.from(this).filter { it is SqlSingleNodeBlock && it.blockElementTypes == type }
fun Iterable<SqlBlock>.filter(vararg types: IElementType): JBIterable<SqlBlock> = JBIterable.from(this).filter { it is SqlSingleNodeBlock && it.blockElementTypes in types }

/**
 * Keeps only blocks of class B, typed as B, filtered lazily through JBIterable.
 */
private inline fun <reified B: SqlBlock> Iterable<SqlBlock>.filter(): JBIterable<B> = JBIterable.from(this).filter(B::class.java)

/**
 * Wraps any block iterable as a JBIterable so the lazy skip, filter and map chains above can be
 * applied.
 */
val <B: SqlBlock> Iterable<B>.jbi: JBIterable<B>
  get() = JBIterable.from(this)
