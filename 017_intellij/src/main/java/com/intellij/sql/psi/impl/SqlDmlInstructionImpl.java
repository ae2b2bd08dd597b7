/*
 * Models a DML statement's target table for name resolution. It finds the target expression and
 * any explicit column list, builds the row type those columns form, and offers declarations to
 * lookups that pass through the statement. An instruction nested in a MERGE, directly or through
 * one clause, takes its target expression from that MERGE. It also takes the MERGE's column list
 * when it has none of its own. getTargetType combines getTargetExpression and
 * getTargetColumnReferences. processImplicitContextDeclarations offers the target, then the USING
 * clauses, then the inner query, and then defers to the superclass.
 */
package com.intellij.sql.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.sql.psi.SqlClause;
import com.intellij.sql.psi.SqlCompositeElementTypes;
import com.intellij.sql.psi.SqlDefinition;
import com.intellij.sql.psi.SqlDmlInstruction;
import com.intellij.sql.psi.SqlExpression;
import com.intellij.sql.psi.SqlFromClause;
import com.intellij.sql.psi.SqlQueryExpression;
import com.intellij.sql.psi.SqlReferenceExpression;
import com.intellij.sql.psi.SqlReferenceList;
import com.intellij.sql.psi.SqlTableColumnsList;
import com.intellij.sql.psi.SqlTableType;
import com.intellij.sql.psi.SqlType;
import com.intellij.sql.psi.SqlUsingClause;
import com.intellij.sql.psi.SqlVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TObjectIntHashMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlDmlInstructionImpl extends SqlCompositeElementImpl implements SqlDmlInstruction {
  public SqlDmlInstructionImpl(@NotNull IElementType elementType) {
    super(elementType);
  }

  /**
   * A MERGE parent wins over any local target. Otherwise a table-with-columns child supplies its
   * table expression. Only when that child is absent does the first expression child serve, so a
   * columns child without a table expression yields null.
   */
  public SqlExpression getTargetExpression() {
    SqlDmlInstruction parent = getParentInstruction();
    if (parent != null) {
      return parent.getTargetExpression();
    }
    SqlTableColumnsList tableColumnsList = findChildByClass(SqlTableColumnsList.class);
    return tableColumnsList != null ? tableColumnsList.getTableExpression() : findChildByClass(SqlExpression.class);
  }

  @NotNull
  public List<SqlReferenceExpression> getTargetColumnReferences() {
    // Local columns win over the MERGE parent's: first the list inside a table-with-columns child,
    // else a bare reference list child. Only when neither exists does it ask the enclosing MERGE,
    // and with no MERGE it returns an empty list.
    SqlTableColumnsList list = findChildByClass(SqlTableColumnsList.class);
    SqlReferenceList refs = list == null ? findChildByClass(SqlReferenceList.class) : list.getColumnsReferenceList();
    if (refs != null) {
      return SqlImplUtil.getReferenceList(refs);
    }
    SqlDmlInstruction parent = getParentInstruction();
    return parent != null ? parent.getTargetColumnReferences() : Collections.<SqlReferenceExpression>emptyList();
  }

  @Nullable
  protected SqlDmlInstruction getParentInstruction() {
    PsiElement parent = getParent();
    // Looks one level up, or two when the parent is a clause.
    SqlDmlInstruction instruction = ObjectUtils.tryCast(getParent(), SqlDmlInstruction.class);
    if (instruction == null && parent instanceof SqlClause) {
      instruction = ObjectUtils.tryCast(parent.getParent(), SqlDmlInstruction.class);
    }
    // The found instruction is returned only if it is a MERGE, so any other parent gives null and
    // callers fall back to their own children.
    return PsiUtilCore.getElementType(instruction) == SqlCompositeElementTypes.SQL_MERGE_DML_INSTRUCTION ? instruction : null;
  }

  public SqlTableType getTargetType() {
    SqlExpression targetExpression = getTargetExpression();
    // A missing target or a target that is not a table yields the empty table, while a target with
    // no listed columns keeps its table type unchanged.
    if (targetExpression == null) return SqlTableTypeBase.EMPTY_TABLE;
    SqlTableType tableType = ObjectUtils.tryCast(targetExpression.getSqlType(), SqlTableType.class);
    if (tableType == null) return SqlTableTypeBase.EMPTY_TABLE;
    List<SqlReferenceExpression> referenceList = getTargetColumnReferences();
    if (referenceList.isEmpty()) return tableType;
    // Maps each column name of the target table to its index; a repeated name keeps its last
    // index, since put overwrites.
    TObjectIntHashMap<String> idToColumnName = new TObjectIntHashMap<String>();
    for (int i = 0; i < tableType.getColumnCount(); i++) {
      idToColumnName.put(tableType.getColumnName(i), i);
    }
    List<SqlImplUtil.Column> columns = ContainerUtil.newArrayList();
    // Builds one column per listed reference, in list order. For table columns a, b, c and a list
    // (c, x), the result holds c with its type and source element, then x typed UNKNOWN with no
    // source.
    for (SqlReferenceExpression reference : referenceList) {
      if (idToColumnName.contains(reference.getName())) {
        int idx = idToColumnName.get(reference.getName());
        columns.add(new SqlImplUtil.Column(tableType.getColumnName(idx), tableType.getColumnType(idx), reference,
                                           tableType.getSourceColumnElement(idx)));
      }
      else {
        columns.add(new SqlImplUtil.Column(reference.getName(), SqlType.UNKNOWN, reference, null));
      }
    }
    PsiElement qualifier = null;
    // The first column's qualifier is used for the whole result, and it stays null for a table
    // with no columns.
    if (tableType.getColumnCount() > 0) {
      qualifier = tableType.getColumnQualifier(0);
    }
    return SqlImplUtil.createType(columns, qualifier);
  }

  public void accept(SqlVisitor visitor) {
    visitor.visitSqlDmlInstruction(this);
  }

  public boolean processImplicitContextDeclarations(PsiScopeProcessor processor,
                                                    ResolveState state,
                                                    PsiElement lastParent,
                                                    PsiElement place) {
    SqlExpression targetExpression = getTargetExpression();

    if (targetExpression != null) {
      SqlTableColumnsList targetParent = ObjectUtils.tryCast(targetExpression.getParent(), SqlTableColumnsList.class);
      // A lookup rising from the target itself, or from the columns list wrapping it, gets nothing
      // from this method; returning true lets the search continue further up.
      if (lastParent == ObjectUtils.chooseNotNull(targetParent, targetExpression) && lastParent != null) {
        return true;
      }
    }

    // Lookups coming from the inner query or from a FROM clause skip the target's declarations.
    if (targetExpression != null && !(lastParent instanceof SqlQueryExpression) && !(lastParent instanceof SqlFromClause)) {
      if (targetExpression instanceof SqlReferenceExpression) {
        SqlReferenceExpression expression = (SqlReferenceExpression)targetExpression;
        // Resolved targets are offered only when the processor wants the reference's target kind.
        // A false from the processor ends the whole walk at once.
        if (SqlImplUtil.isProcessingOneOf(processor, expression.getReferenceElementType().getTargetKind())) {
          for (ResolveResult result : expression.multiResolve(false)) {
            if (result.getElement() != null && !processor.execute(result.getElement(), state)) {
              return false;
            }
          }
        }
        // The qualifier is processed whether or not the resolved targets were offered.
        if (!SqlImplUtil.processQualifier(expression, processor, state, place)) {
          return false;
        }
      }
      else {
        // A non-reference target is offered itself when it is a definition, then the declarations
        // of its type.
        if (targetExpression instanceof SqlDefinition && !processor.execute(targetExpression, state)) return false;
        if (!SqlImplUtil.processDeclarationsInType(targetExpression, processor, state, place)) {
          return false;
        }
      }
    }

    SqlUsingClause[] usingClauses = PsiTreeUtil.getChildrenOfType(this, SqlUsingClause.class);
    // USING clause types are offered unless the lookup comes from one of those clauses.
    if (usingClauses != null && !Arrays.asList(usingClauses).contains(lastParent)) {
      for (SqlUsingClause clause : usingClauses) {
        SqlExpression usingExpression = PsiTreeUtil.getChildOfType(clause, SqlExpression.class);
        if (usingExpression != null && !SqlImplUtil.processDeclarationsInType(usingExpression, processor, state, place)) {
          return false;
        }
      }
    }

    SqlQueryExpression query = PsiTreeUtil.getChildOfType(this, SqlQueryExpression.class);
    // The child query contributes unless the lookup comes from it, so the walk is not sent back
    // into the query it came from.
    if (lastParent != query && query != null && !query.processDeclarations(processor, state, lastParent, place)) {
      return false;
    }
    return super.processImplicitContextDeclarations(processor, state, lastParent, place);
  }
}
