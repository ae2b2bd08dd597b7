/*
 * Visitor over the Drools syntax tree in which each callback forwards to a more general one, so a
 * subclass can override at whichever level it needs. Expression kinds (literals, casts, the
 * conditional and, or, inclusive-or and instanceof nodes) forward to visitExpression. The insert,
 * insertLogical and Java right-hand-side statements forward to visitSimpleRhsStatement. Those two
 * and every other callback here end in the platform's visitElement.
 */
package com.intellij.plugins.drools.lang.psi;

import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

public class DroolsVisitor extends PsiElementVisitor {
  /**
   * Reached from DroolsExpressionImpl.accept and from every expression-kind callback below.
   * Overriding it catches each such kind whose own callback is left alone.
   */
  public void visitExpression(@NotNull DroolsExpression o) {
    visitElement(o);
  }

  /**
   * Shared fallback for right-hand-side statements. DroolsSimpleRhsStatementImpl.accept calls it
   * directly.
   */
  public void visitSimpleRhsStatement(@NotNull DroolsSimpleRhsStatement o) {
    visitElement(o);
  }

  public void visitBooleanLiteral(@NotNull DroolsBooleanLiteral o) {
    visitExpression(o);
  }

  public void visitCastExpr(@NotNull DroolsCastExpr o) {
    visitExpression(o);
  }

  public void visitChunk(@NotNull DroolsChunk o) {
    visitElement(o);
  }

  public void visitClassCreatorRest(@NotNull DroolsClassCreatorRest o) {
    visitElement(o);
  }

  public void visitConditionalAndExpr(@NotNull DroolsConditionalAndExpr o) {
    visitExpression(o);
  }

  public void visitConditionalElement(@NotNull DroolsConditionalElement o) {
    visitElement(o);
  }

  public void visitConditionalExpr(@NotNull DroolsConditionalExpr o) {
    visitExpression(o);
  }

  public void visitConditionalOrExpr(@NotNull DroolsConditionalOrExpr o) {
    visitExpression(o);
  }

  public void visitConsequenceId(@NotNull DroolsConsequenceId o) {
    visitElement(o);
  }

  public void visitInclusiveOrExpr(@NotNull DroolsInclusiveOrExpr o) {
    visitExpression(o);
  }

  public void visitInnerCreator(@NotNull DroolsInnerCreator o) {
    visitElement(o);
  }

  /**
   * An insertLogical statement goes to visitSimpleRhsStatement and then visitElement. It never
   * reaches visitExpression.
   */
  public void visitInsertLogicalRhsStatement(@NotNull DroolsInsertLogicalRhsStatement o) {
    visitSimpleRhsStatement(o);
  }

  public void visitInsertRhsStatement(@NotNull DroolsInsertRhsStatement o) {
    visitSimpleRhsStatement(o);
  }

  public void visitInstanceOfExpr(@NotNull DroolsInstanceOfExpr o) {
    visitExpression(o);
  }

  public void visitJavaRhsStatement(@NotNull DroolsJavaRhsStatement o) {
    visitSimpleRhsStatement(o);
  }

  public void visitLabel(@NotNull DroolsLabel o) {
    visitElement(o);
  }

  public void visitLhsAnd(@NotNull DroolsLhsAnd o) {
    visitElement(o);
  }

  public void visitSquareArguments(@NotNull DroolsSquareArguments o) {
    visitElement(o);
  }

  public void visitStringId(@NotNull DroolsStringId o) {
    visitElement(o);
  }

  public void visitStringLiteral(@NotNull DroolsStringLiteral o) {
    visitExpression(o);
  }

  public void visitSuperSuffix(@NotNull DroolsSuperSuffix o) {
    visitElement(o);
  }

  public void visitSuperType(@NotNull DroolsSuperType o) {
    visitElement(o);
  }

  public void visitTraitable(@NotNull DroolsTraitable o) {
    visitElement(o);
  }

  public void visitType(@NotNull DroolsType o) {
    visitElement(o);
  }

  public void visitTypeArgument(@NotNull DroolsTypeArgument o) {
    visitElement(o);
  }

  public void visitTypeArguments(@NotNull DroolsTypeArguments o) {
    visitElement(o);
  }

  public void visitTypeDeclaration(@NotNull DroolsTypeDeclaration o) {
    visitElement(o);
  }
}
