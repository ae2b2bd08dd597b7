/*
 * PSI node for a FROM clause that decides which places may see its table items during resolution,
 * then offers them. Places inside the clause are shut out unless they sit in a lateral item, which
 * isLateral detects by walking context parents up to the from expression. A place on the left side
 * of a SET assignment, reached through a SET clause, is also shut out. Otherwise the superclass
 * declarations come first, then the from references, and a false from either stops the walk.
 */
package com.intellij.sql.psi.impl;

import com.intellij.database.Dbms;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.sql.psi.SqlAsExpression;
import com.intellij.sql.psi.SqlCommonKeywords;
import com.intellij.sql.psi.SqlExplicitTableExpression;
import com.intellij.sql.psi.SqlExpression;
import com.intellij.sql.psi.SqlFromClause;
import com.intellij.sql.psi.SqlJoinExpression;
import com.intellij.sql.psi.SqlParenthesizedExpression;
import com.intellij.sql.psi.SqlSetAssignment;
import com.intellij.sql.psi.SqlSetClause;
import com.intellij.sql.psi.SqlVisitor;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SqlFromClauseImpl extends SqlCompositeElementImpl implements SqlFromClause {
  public SqlFromClauseImpl(@NotNull IElementType elementType) {
    super(elementType);
  }

  public void accept(SqlVisitor visitor) {
    visitor.visitSqlFromClause(this);
  }

  public SqlExpression getFromExpression() {
    return findChildByClass(SqlExpression.class);
  }

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor,
                                     @NotNull ResolveState state,
                                     PsiElement lastParent,
                                     @NotNull PsiElement place) {
    // places inside the from clause see its items only through lateral expressions
    if (PsiTreeUtil.isContextAncestor(this, place, true) && !isLateral(place)) return true;
    // When a lookup rises through a SET clause, a place on the left of its assignment does not see
    // the FROM items, while its right side does.
    if (lastParent instanceof SqlSetClause) {
      SqlSetAssignment setAssignment = PsiTreeUtil.getContextOfType(place, SqlSetAssignment.class);
      if (setAssignment != null && PsiTreeUtil.isContextAncestor(setAssignment.getLValue(), place, false)) return true;
    }

    if (!super.processDeclarations(processor, state, lastParent, place)) return false;
    if (!SqlImplUtil.processFromReferences(processor, state, getFromExpression(), place, lastParent)) return false;

    return true;
  }

  /**
   * Walks contexts from the place up to the from expression and keeps only the unbroken run of
   * join, alias, parenthesized and explicit-table elements that ends there. Any other element
   * empties the stack, and an alias is skipped when it would open the run. The first kept element,
   * the lowest in that run, decides the result, and a place outside the from expression is never
   * lateral.
   */
  private boolean isLateral(@NotNull PsiElement place) {
    SqlExpression from = getFromExpression();
    if (!PsiTreeUtil.isContextAncestor(from, place, true)) return false;
    List<PsiElement> stack = ContainerUtil.newArrayListWithCapacity(10);
    @SuppressWarnings("unchecked")
    Condition<PsiElement> exp = Conditions.instanceOf(SqlJoinExpression.class, SqlAsExpression.class,
                                                      SqlParenthesizedExpression.class, SqlExplicitTableExpression.class);
    for (PsiElement e = place; e != null; e = e.getContext()) {
      if (!exp.value(e)) {
        stack.clear();
      }
      else if (!(e instanceof SqlAsExpression) || !stack.isEmpty()) {
        stack.add(e);
      }
      if (e == from) break;
    }

    PsiElement expr = ContainerUtil.getFirstItem(stack);
    return expr != null && isLateralExpr(expr);
  }

  /**
   * An element counts as lateral when it is a function-call table expression or starts with the
   * LATERAL keyword. It also counts when the dialect matches the Dbms checked here and the element
   * is a join with an ARRAY keyword child.
   */
  private static boolean isLateralExpr(@NotNull PsiElement expr) {
    return expr instanceof SqlFunctionCallTableExpressionImpl ||
           expr.getFirstChild().getNode().getElementType() == SqlCommonKeywords.SQL_LATERAL ||
           (SqlImplUtil.getSqlDialectSafe(expr).getDbms() == Dbms.CLICKHOUSE &&
            expr instanceof SqlJoinExpression && SqlImplUtil.getChildOfType(expr, SqlCommonKeywords.SQL_ARRAY) != null);
  }
}
