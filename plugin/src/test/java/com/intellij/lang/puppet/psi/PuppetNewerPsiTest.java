/*
 * Builds PsiPuppetTypes trees with HandBuiltTree and this package's Factory and checks the
 * generated PSI. It covers typed child lists, single child accessors, the failure when a mandatory
 * child is missing, and visitor dispatch. The tokens in each tree carry only text, so the
 * accessors are shown to skip them and return element children.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.intellij.lang.puppet.psi.HandBuiltTree.token;
import static com.intellij.lang.puppet.psi.PsiPuppetTypes.*;
import static org.junit.jupiter.api.Assertions.*;

class PuppetNewerPsiTest {
  private static HandBuiltTree n(IElementType type, HandBuiltTree... children) {
    // Every inner node gets its PSI from Factory.createElement, the same path a parsed tree would
    // take.
    return HandBuiltTree.node(Factory::createElement, type, children);
  }

  @Test
  void hashValueListsItsPairsAndEachPairItsExpressions() {
    // { 'a' => 1, 'b' => true }
    PsiPuppetHashValue hash = (PsiPuppetHashValue)n(HASH_VALUE, token("{ "),
      n(HASH_PAIR, n(QUOTED_TEXT, token("'a'")), token(" => "), n(EXPRESSION_NUMERIC, token("1"))), token(", "),
      n(HASH_PAIR, n(QUOTED_TEXT, token("'b'")), token(" => "), n(EXPRESSION_TRUE, token("true"))), token(" }")).getPsi();
    // The two HASH_PAIR children give two pairs; the brace and comma tokens are skipped.
    List<PsiPuppetHashPair> pairs = hash.getHashPairList();
    assertEquals(2, pairs.size());
    // The first pair's expression list holds only "1", so its QUOTED_TEXT key does not count as an
    // expression.
    assertEquals(List.of("1"), pairs.get(0).getExpressionList().stream().map(e -> e.getText()).toList());
    assertTrue(pairs.get(1).getExpressionList().get(0) instanceof PsiPuppetExpressionTrue);
  }

  @Test
  void stubBasedNodesBuiltFromTheTreeReadTheirChildren() {
    // function mymod::f() >> String { }
    PsiPuppetFunctionDefinition function = (PsiPuppetFunctionDefinition)n(FUNCTION_DEFINITION, token("function "),
      n(FQN_CONTAINER, token("mymod::f")), token("() "), n(FUNCTION_RETURN_TYPE, token(">> String")), token(" { }")).getPsi();
    assertEquals("mymod::f", function.getFqnContainer().getText());
    assertEquals(">> String", function.getFunctionReturnType().getText());
    // With no block child, the block list is empty rather than null.
    assertTrue(function.getBlockList().isEmpty());

    // include ntp, 'apache'
    PsiPuppetIncludeClassStatement include = (PsiPuppetIncludeClassStatement)n(INCLUDE_CLASS_STATEMENT, token("include "),
      n(EXPRESSION_UNDEF, token("undef")), token(", "), n(EXPRESSION_NUMERIC, token("2"))).getPsi();
    // Expressions come back in source order, whichever expression type each one is.
    assertEquals(List.of("undef", "2"), include.getExpressionList().stream().map(e -> e.getText()).toList());
  }

  @Test
  void aMissingMandatoryChildIsReportedOnAccess() {
    // The only child is a token, so no mandatory element child is present.
    PsiPuppetResourceDeclaration declaration = (PsiPuppetResourceDeclaration)n(RESOURCE_DECLARATION, token("file")).getPsi();
    // Accessors of mandatory children throw IllegalStateException when the child is missing,
    // instead of returning null.
    assertThrows(IllegalStateException.class, declaration::getExpression);
    assertThrows(IllegalStateException.class, declaration::getBracedResourceByClassnameContentsBlock);
  }

  @Test
  void puppetVisitorsGetTheTypedCallback() {
    List<String> visited = new ArrayList<>();
    PsiPuppetVisitor visitor = new PsiPuppetVisitor() {
      @Override public void visitQuotedText(PsiPuppetQuotedText o) { visited.add("quotedText"); }
      @Override public void visitExpressionTrue(PsiPuppetExpressionTrue o) { visited.add("true"); }
      @Override public void visitFunctionDefinition(PsiPuppetFunctionDefinition o) { visited.add("function"); }
    };
    // Empty nodes are enough here, since dispatch depends only on the element type.
    n(QUOTED_TEXT, token("\"x\"")).getPsi().accept(visitor);
    n(EXPRESSION_TRUE, token("true")).getPsi().accept(visitor);
    n(FUNCTION_DEFINITION).getPsi().accept(visitor);
    // HASH_PAIR goes to a callback this visitor does not override, so nothing is recorded and the
    // list holds three entries in call order.
    n(HASH_PAIR).getPsi().accept(visitor);
    assertEquals(List.of("quotedText", "true", "function"), visited);
    // A null visitor is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> n(QUOTED_TEXT).getPsi().accept((PsiElementVisitor)null));
  }
}
