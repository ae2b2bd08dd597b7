// Stand-in for the host: the visitor of the SQL PSI tree (SQL language engine).
package com.intellij.sql.psi;

import com.intellij.psi.PsiElementVisitor;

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
}
