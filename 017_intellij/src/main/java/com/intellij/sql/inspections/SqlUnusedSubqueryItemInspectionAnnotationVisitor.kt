/*
 * Reports columns and aliases that a FROM subquery selects but the enclosing query never uses. For
 * each query expression with no star in its own select list, the first FROM source is unwrapped
 * from its alias, single-item parentheses and n-ary nesting down to an inner query expression, and
 * the n-ary operands are collected along the way. Each alias or column reference the inner query
 * selects is then searched for within the outer query. The search uses a condition built from
 * hasOnlyLocalRefs and hasOnlyInnerUsages, and items with no references found are reported by
 * name. Star items are expanded into the inner table's columns and reported as one problem.
 */
package com.intellij.sql.inspections

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.search.LocalSearchScope
import com.intellij.psi.search.SearchScope
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.sql.SqlMessages
import com.intellij.sql.dialects.SqlLanguageDialect
import com.intellij.sql.dialects.SqlLanguageDialectEx
import com.intellij.sql.psi.SqlAsExpression
import com.intellij.sql.psi.SqlCompositeElementTypes
import com.intellij.sql.psi.SqlExpression
import com.intellij.sql.psi.SqlFunctionCallExpression
import com.intellij.sql.psi.SqlNAryExpression
import com.intellij.sql.psi.SqlParenthesizedExpression
import com.intellij.sql.psi.SqlQueryExpression
import com.intellij.sql.psi.SqlReferenceExpression
import com.intellij.sql.psi.SqlSelectClause
import com.intellij.sql.psi.impl.SqlImplUtil
import com.intellij.sql.psi.impl.SqlTableTypeBase
import com.intellij.util.containers.ContainerUtil
import java.util.stream.Collectors

class SqlUnusedSubqueryItemInspectionAnnotationVisitor internal constructor(private val onTheFly: Boolean,
                                                                             private val manager: InspectionManager,
                                                                             private val dialect: SqlLanguageDialectEx,
                                                                             private val result: List<Pair<String, ProblemHighlightType>?>,
                                                                             superManager: InspectionManager,
                                                                             superDialect: SqlLanguageDialect,
                                                                             problems: Collection<ProblemDescriptor>) : SqlInspectionBase.SqlAnnotationVisitor(superManager, superDialect, problems) {

  /**
   * A star anywhere in the outer select list skips the whole check for this query.
   */
  override fun visitSqlQueryExpression(o: SqlQueryExpression) {
    val selectClause = o.selectClause ?: return

    var hasZeroArgAggregates = false
    for (e in selectClause.expressions) {
      if (isStarReference(e)) {
        return
      }
      if (e is SqlFunctionCallExpression) {
        val parameterList = e.parameterList
        // Example: an outer select of count() sets the flag, but a call with no parameter list at
        // all does not.
        if (parameterList != null && parameterList.expressionList.size == 0) hasZeroArgAggregates = true
      }
    }
    val tableExpression = o.tableExpression

    // Example: for FROM ((select a from t)) x, the alias is dropped, then both single-item
    // parentheses, which leaves the inner query. Parentheses that hold several expressions stop
    // the unwrapping.
    var first = tableExpression?.fromClause?.fromExpression
    if (first is SqlAsExpression) first = first.expression
    while (first is SqlParenthesizedExpression) {
      val expressionList = first.expressionList
      if (expressionList.size == 1) {
        first = expressionList[0]
      }
      else {
        break
      }
    }

    // Starts as the shared immutable empty list and is swapped for a mutable one on the first
    // n-ary level, so no list is allocated when the source is not n-ary.
    var additional: MutableList<SqlExpression> = ContainerUtil.emptyList()
    // Descends along left operands, so only the leftmost leaf can be inspected, while the operands
    // of every level are kept for the local-reference check.
    while (first is SqlNAryExpression) {
      if (additional.isEmpty()) additional = ContainerUtil.newArrayList()
      additional.addAll(first.operands)
      first = first.lOperand
    }
    if (first is SqlQueryExpression) {
      // References are searched only inside the outer query.
      val localScope = LocalSearchScope(o)
      inspectQueryExpression(first, localScope, additional, hasZeroArgAggregates)
    }

    super.visitSqlQueryExpression(o)
  }

  /**
   * The whole subtree is traversed, so a star reference nested anywhere in the expression counts,
   * not only a bare star.
   */
  private fun isStarReference(e: SqlExpression): Boolean {
    return SqlImplUtil.sqlTraverser(e).filter(SqlReferenceExpression::class.java).find { o -> "*" == o.name } != null
  }

  private fun inspectQueryExpression(o: SqlQueryExpression,
                                     searchScope: SearchScope,
                                     expressionBranches: List<SqlExpression>,
                                     hasZeroArgAggregates: Boolean) {
    val selectClause = o.selectClause ?: return

    val selectExpressions = selectClause.expressions
    // a single item under a no-argument function call is not reported
    if (selectExpressions.size == 1 && hasZeroArgAggregates) return
    for (e in selectExpressions) {
      // An aliased item is checked through its alias element with isAlias set, which makes
      // hasOnlyInnerUsages return false for candidates outside the inner select list.
      if (e is SqlAsExpression) {
        reportErrorForName(e, getErrorElementName(o, e, e, expressionBranches, searchScope, true))
      }
      // Plain column references are checked through the column they resolve to. Unresolved
      // references, and unaliased expressions of other kinds, are never reported.
      if (e is SqlReferenceExpression && e.referenceElementType === SqlCompositeElementTypes.SQL_COLUMN_REFERENCE) {
        if (isStarReference(e)){
          validateStarReference(o, e, expressionBranches, searchScope)
          continue
        }
        val resolved = e.resolve()
        if (resolved != null) {
          reportErrorForName(e, getErrorElementName(o, resolved, e, expressionBranches, searchScope, false))
        }
      }
    }
  }

  /**
   * Each column of the inner FROM type is checked like a selected column. Names found unused go
   * into one message, which also proposes a select of the used column names. Example: for a star
   * over a, b and c with only a used, the message lists b, c and "select a", in hash set order.
   */
  private fun validateStarReference(o: SqlQueryExpression, e: SqlExpression, expressionBranches: List<SqlExpression>, searchScope: SearchScope) {
    val tableExpression = o.tableExpression
    val sqlType = tableExpression?.sqlType
    if (sqlType == null || sqlType is SqlTableTypeBase.Empty) return
    
    var hasUnused = ContainerUtil.newHashSet<String>(sqlType.columnCount)
    var hasUsed = ContainerUtil.newHashSet<String>(sqlType.columnCount)
    // Any exception other than cancellation while reading the columns drops the whole star report.
    try {
      for (i in 0 until sqlType.columnCount) {
        val columnElement = sqlType.getColumnElement(i)
        val errorElementName = getErrorElementName(o, columnElement, e, expressionBranches, searchScope, false)
        if (errorElementName != null) {
          hasUnused.add(errorElementName)
        }
        else {
          hasUsed.add(sqlType.getColumnName(i))
        }
      }
    }
    catch (t: Throwable) {
      // Cancellation is rethrown so the platform can stop the run.
      if (t is ProcessCanceledException) throw t
      return
    }

    if (hasUnused.isEmpty()) return
    addDescriptor(myManager.createProblemDescriptor(e, SqlMessages.message("subquery.item.star.includes.unused", hasUnused.stream().map { it }.collect(Collectors.joining(", ")), "select " + StringUtil.join (hasUsed, ", ")), true, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, onTheFly))
    
  }

  /**
   * Returns null when foundAnyRefs finds a reference under the given condition, which treats the
   * item as used. Otherwise it returns the element's name, which is also null for unnamed
   * elements.
   */
  private fun getErrorElementName(inspected: SqlQueryExpression,
                                  element: PsiElement,
                                  e: SqlExpression,
                                  expressionBranches: List<SqlExpression>,
                                  scope: SearchScope,
                                  isAlias: Boolean): String? {
    if (SqlUnusedVariableInspection.foundAnyRefs(element, Condition<PsiElement> { candidate -> hasOnlyLocalRefs(candidate, e, expressionBranches) || hasOnlyInnerUsages(inspected, candidate, isAlias) }, scope)) return null

    return (element as? PsiNamedElement)?.name
  }

  private fun reportErrorForName(expression: SqlExpression, name: String?) {
    // Null means the item is used or has no name, so nothing is reported.
    if (name == null) return
    
    addDescriptor(myManager.createProblemDescriptor(expression, SqlMessages.message("subquery.item.never.used", name), true, ProblemHighlightType.LIKE_UNUSED_SYMBOL, onTheFly))
  }

  /**
   * Candidates outside the inspected query always give false. Inside its select list, a candidate
   * gives true only if no AS expression encloses it below the select clause. Elsewhere in the
   * query, it gives true only for column items, not for aliases.
   */
  private fun hasOnlyInnerUsages(inspected: SqlQueryExpression, element: PsiElement, isAlias: Boolean): Boolean {
    if (!PsiTreeUtil.isAncestor(inspected, element, true)) return false 

    val selectClause = inspected.selectClause

    if (selectClause != null && PsiTreeUtil.isAncestor(selectClause, element, true)) {
      return PsiTreeUtil.getParentOfType(element, SqlAsExpression::class.java, true, SqlSelectClause::class.java) == null
    }

    return !isAlias
  }

  /**
   * True for the inspected item itself, or for a candidate strictly inside any of the collected
   * n-ary operands.
   */
  private fun hasOnlyLocalRefs(e: PsiElement, expression: SqlExpression, additionalExporessions: List<SqlExpression>): Boolean {
    return e === expression || additionalExporessions.stream().anyMatch(SqlUnusedSubqueryItemInspectionHasOnlyLocalRefs(e))

  }
}
