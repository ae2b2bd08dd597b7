// Stand-in for the host: the visitor of the SQL PSI tree (SQL language engine).
package com.intellij.sql.psi;

import com.intellij.psi.PsiElementVisitor;

/**
 * Each visit method passes the element on to the method for its broader kind, so a WHILE loop goes
 * through visitSqlLoopStatement, visitSqlStatement and visitSqlElement to
 * PsiElementVisitor.visitElement. An override ends that chain unless it calls super.
 * visitSqlDmlInstruction goes straight to visitSqlElement.
 */
public class SqlVisitor extends PsiElementVisitor {
  public void visitSqlElement(SqlElement element) {
    visitElement(element);
  }

  public void visitSqlStatement(SqlStatement statement) {
    visitSqlElement(statement);
  }

  public void visitSqlClause(SqlClause clause) {
    visitSqlElement(clause);
  }

  public void visitSqlLoopStatement(SqlLoopStatement statement) {
    visitSqlStatement(statement);
  }

  public void visitSqlIfStatement(SqlIfStatement statement) {
    visitSqlStatement(statement);
  }

  public void visitSqlThenClause(SqlThenClause clause) {
    visitSqlClause(clause);
  }

  public void visitSqlElseClause(SqlElseClause clause) {
    visitSqlClause(clause);
  }

  public void visitSqlDefinition(SqlDefinition o) {
    visitSqlElement(o);
  }

  public void visitSqlVariableDefinition(SqlVariableDefinition o) {
    visitSqlDefinition(o);
  }

  public void visitSqlParameterDefinition(SqlParameterDefinition o) {
    visitSqlDefinition(o);
  }

  public void visitSqlRoutineDefinition(SqlRoutineDefinition o) {
    visitSqlDefinition(o);
  }

  public void visitSqlCreateProcedureStatement(SqlCreateProcedureStatement o) {
    visitSqlStatement(o);
  }

  public void visitSqlNullStatement(SqlNullStatement o) {
    visitSqlStatement(o);
  }

  public void visitSqlGotoStatement(SqlGotoStatement o) {
    visitSqlStatement(o);
  }

  public void visitSqlCaseStatement(SqlCaseStatement o) {
    visitSqlStatement(o);
  }

  public void visitSqlWhileLoopStatement(SqlWhileLoopStatement o) {
    visitSqlLoopStatement(o);
  }

  public void visitSqlRepeatLoopStatement(SqlRepeatLoopStatement o) {
    visitSqlLoopStatement(o);
  }

  public void visitSqlForLoopStatement(SqlForLoopStatement o) {
    visitSqlLoopStatement(o);
  }

  public void visitSqlContinueStatement(SqlContinueStatement o) {
    visitSqlStatement(o);
  }

  public void visitSqlExitStatement(SqlBreakStatement o) {
    visitSqlStatement(o);
  }

  public void visitSqlReturnStatement(SqlReturnStatement o) {
    visitSqlStatement(o);
  }

  public void visitSqlBlockStatement(SqlBlockStatement o) {
    visitSqlStatement(o);
  }

  public void visitSqlExpression(SqlExpression o) {
    visitSqlElement(o);
  }

  public void visitSqlParenthesizedExpression(SqlParenthesizedExpression o) {
    visitSqlExpression(o);
  }

  public void visitSqlReferenceExpression(SqlReferenceExpression o) {
    visitSqlExpression(o);
  }

  public void visitSqlBinaryExpression(SqlBinaryExpression o) {
    visitSqlExpression(o);
  }

  public void visitSqlFunctionCallExpression(SqlFunctionCallExpression o) {
    visitSqlExpression(o);
  }

  public void visitSqlCaseExpression(SqlCaseExpression o) {
    visitSqlExpression(o);
  }

  public void visitSqlFromClause(SqlFromClause o) {
    visitSqlClause(o);
  }

  public void visitSqlDmlInstruction(SqlDmlInstruction o) {
    visitSqlElement(o);
  }

  public void visitSqlQueryExpression(SqlQueryExpression o) {
    visitSqlExpression(o);
  }
}
