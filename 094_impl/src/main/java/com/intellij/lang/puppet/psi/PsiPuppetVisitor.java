/*
 * Visitor over the Puppet syntax-tree interfaces, with one visit method per node type. Each method
 * forwards either straight to visitElement or to a broader category method (visitExpression,
 * visitBlock, visitSelectorValue or visitAnyNameWrapper), and each category method then forwards
 * to visitElement. An element's typed accept calls its matching visit method, so a subclass
 * overrides only the methods it needs and every other node still reaches visitElement. Overriding
 * a category method catches every node type routed through it, unless that type's own method is
 * also overridden.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.PsiElementVisitor;
import org.jetbrains.annotations.NotNull;

public class PsiPuppetVisitor extends PsiElementVisitor {
  /**
   * Category method for name wrappers; visitDefaultWrapper and visitRegularNameWrapper route here
   * before reaching visitElement.
   */
  public void visitAnyNameWrapper(@NotNull PsiPuppetAnyNameWrapper o) {
    visitElement(o);
  }

  /**
   * Category method for blocks; the data-type parameters, interpolated, parenthesized and piped
   * list blocks all route here.
   */
  public void visitBlock(@NotNull PsiPuppetBlock o) {
    visitElement(o);
  }

  /**
   * Category method for selector values; visitDefaultSelectorValue routes here, so one override
   * covers both kinds.
   */
  public void visitSelectorValue(@NotNull PsiPuppetSelectorValue o) {
    visitElement(o);
  }

  /**
   * Category method for expressions; the consumes, import, heredoc, hash value and hash-array
   * accesses nodes, plus each specific expression kind, route here.
   */
  public void visitExpression(@NotNull PsiPuppetExpression o) {
    visitElement(o);
  }

  public void visitConditionalBranch(@NotNull PsiPuppetConditionalBranch o) {
    visitElement(o);
  }

  /**
   * Passing o to visitExpression compiles only because the node interface extends
   * PsiPuppetExpression, so changing that parent type means changing this call.
   */
  public void visitConsumesStatement(@NotNull PsiPuppetConsumesStatement o) {
    visitExpression(o);
  }

  public void visitDataTypeParametersBlock(@NotNull PsiPuppetDataTypeParametersBlock o) {
    visitBlock(o);
  }

  public void visitDefaultSelectorValue(@NotNull PsiPuppetDefaultSelectorValue o) {
    visitSelectorValue(o);
  }

  public void visitDefaultWrapper(@NotNull PsiPuppetDefaultWrapper o) {
    visitAnyNameWrapper(o);
  }

  /**
   * For example, an indexed expression goes to visitExpressionIndexed, then to visitExpression,
   * then to visitElement, so overriding visitExpression alone still sees it.
   */
  public void visitExpressionIndexed(@NotNull PsiPuppetExpressionIndexed o) {
    visitExpression(o);
  }

  public void visitExpressionMultiplicative(@NotNull PsiPuppetExpressionMultiplicative o) {
    visitExpression(o);
  }

  public void visitExpressionNumeric(@NotNull PsiPuppetExpressionNumeric o) {
    visitExpression(o);
  }

  public void visitExpressionParen(@NotNull PsiPuppetExpressionParen o) {
    visitExpression(o);
  }

  public void visitExpressionRegex(@NotNull PsiPuppetExpressionRegex o) {
    visitExpression(o);
  }

  public void visitExpressionRelation(@NotNull PsiPuppetExpressionRelation o) {
    visitExpression(o);
  }

  public void visitExpressionTrue(@NotNull PsiPuppetExpressionTrue o) {
    visitExpression(o);
  }

  public void visitExpressionUnary(@NotNull PsiPuppetExpressionUnary o) {
    visitExpression(o);
  }

  public void visitExpressionUndef(@NotNull PsiPuppetExpressionUndef o) {
    visitExpression(o);
  }

  public void visitFqnContainer(@NotNull PsiPuppetFqnContainer o) {
    visitElement(o);
  }

  public void visitFunctionCallStatement(@NotNull PsiPuppetFunctionCallStatement o) {
    visitElement(o);
  }

  public void visitFunctionDefinition(@NotNull PsiPuppetFunctionDefinition o) {
    visitElement(o);
  }

  public void visitFunctionReturnType(@NotNull PsiPuppetFunctionReturnType o) {
    visitElement(o);
  }

  /**
   * Hash arguments, hash pairs and single hash array accesses skip visitExpression and go straight
   * to visitElement.
   */
  public void visitHashArgument(@NotNull PsiPuppetHashArgument o) {
    visitElement(o);
  }

  public void visitHashArrayAccess(@NotNull PsiPuppetHashArrayAccess o) {
    visitElement(o);
  }

  public void visitHashArrayAccesses(@NotNull PsiPuppetHashArrayAccesses o) {
    visitExpression(o);
  }

  public void visitHashArrayIndex(@NotNull PsiPuppetHashArrayIndex o) {
    visitElement(o);
  }

  public void visitHashPair(@NotNull PsiPuppetHashPair o) {
    visitElement(o);
  }

  /**
   * Unlike the hash pair, a hash value is routed through visitExpression.
   */
  public void visitHashValue(@NotNull PsiPuppetHashValue o) {
    visitExpression(o);
  }

  public void visitHeredocExpression(@NotNull PsiPuppetHeredocExpression o) {
    visitExpression(o);
  }

  public void visitImportStatement(@NotNull PsiPuppetImportStatement o) {
    visitExpression(o);
  }

  /**
   * Despite its name, the include-class expression goes straight to visitElement, because its
   * interface extends PsiElement, not PsiPuppetExpression.
   */
  public void visitIncludeClassExpression(@NotNull PsiPuppetIncludeClassExpression o) {
    visitElement(o);
  }

  public void visitIncludeClassStatement(@NotNull PsiPuppetIncludeClassStatement o) {
    visitElement(o);
  }

  public void visitInterpolatedBlock(@NotNull PsiPuppetInterpolatedBlock o) {
    visitBlock(o);
  }

  public void visitNamespaceDefinition(@NotNull PsiPuppetNamespaceDefinition o) {
    visitElement(o);
  }

  public void visitNodeNamesList(@NotNull PsiPuppetNodeNamesList o) {
    visitElement(o);
  }

  public void visitParameter(@NotNull PsiPuppetParameter o) {
    visitElement(o);
  }

  public void visitParentNode(@NotNull PsiPuppetParentNode o) {
    visitElement(o);
  }

  public void visitParenthesizedExpressionsListBlock(@NotNull PsiPuppetParenthesizedExpressionsListBlock o) {
    visitBlock(o);
  }

  public void visitParenthesizedParametersListBlock(@NotNull PsiPuppetParenthesizedParametersListBlock o) {
    visitBlock(o);
  }

  public void visitPipedParametersListBlock(@NotNull PsiPuppetPipedParametersListBlock o) {
    visitBlock(o);
  }

  /**
   * Quoted text goes straight to visitElement; its interpolated blocks are separate nodes that
   * arrive at visitInterpolatedBlock and then at visitBlock.
   */
  public void visitQuotedText(@NotNull PsiPuppetQuotedText o) {
    visitElement(o);
  }

  public void visitRegexp(@NotNull PsiPuppetRegexp o) {
    visitElement(o);
  }

  public void visitRegularNameWrapper(@NotNull PsiPuppetRegularNameWrapper o) {
    visitAnyNameWrapper(o);
  }

  public void visitResourceArgumentsList(@NotNull PsiPuppetResourceArgumentsList o) {
    visitElement(o);
  }

  public void visitResourceDeclaration(@NotNull PsiPuppetResourceDeclaration o) {
    visitElement(o);
  }

  public void visitResourceDefaultStatement(@NotNull PsiPuppetResourceDefaultStatement o) {
    visitElement(o);
  }
}
