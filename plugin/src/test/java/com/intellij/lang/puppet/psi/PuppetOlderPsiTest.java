/*
 * Checks the older PuppetTypes PSI on hand-built trees. It tests that list and single-child
 * accessors see only direct children, that optional children come back as null while mandatory
 * ones throw, and that parent links lead back to the same PSI object. It also tests that accept
 * falls back to the generic element callback for a visitor that is not a PuppetVisitor.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.intellij.lang.puppet.psi.HandBuiltTree.node;
import static com.intellij.lang.puppet.psi.HandBuiltTree.token;
import static com.intellij.lang.puppet.psi.PuppetTypes.*;
import static org.junit.jupiter.api.Assertions.*;

class PuppetOlderPsiTest {
  private static HandBuiltTree n(com.intellij.psi.tree.IElementType type, HandBuiltTree... children) {
    return node(Factory::createElement, type, children);
  }

  @Test
  void resourceNodeOffersItsDirectChildrenOnly() {
    // file { '/etc/motd': ensure => present }
    HandBuiltTree nested = n(RESOURCE_PARAMETER, token("mode => '0644'"));
    // One RESOURCE_PARAMETER is a direct child; another sits inside an UNLESS_STATEMENT, one level
    // deeper.
    HandBuiltTree tree = n(RESOURCE, token("file {"), n(RESOURCE_NAME, token("'/etc/motd'")), token(":"),
                            n(RESOURCE_PARAMETER, token("ensure => present")), n(UNLESS_STATEMENT, nested), token("}"));
    PuppetResource resource = (PuppetResource)tree.getPsi();

    assertEquals("'/etc/motd'", resource.getResourceName().getText());
    List<PuppetResourceParameter> parameters = resource.getResourceParameterList();
    // Only the direct parameter is listed; the one nested under the unless statement is not.
    assertEquals(1, parameters.size());
    assertEquals("ensure => present", parameters.get(0).getText());
    // A missing optional child is null, and a missing list is empty.
    assertNull(resource.getBlock());
    assertTrue(resource.getClassArgumentList().isEmpty());
    // The parameter's parent resolves to the very resource object, which depends on HandBuiltTree
    // caching each node's PSI.
    assertSame(resource, parameters.get(0).getParent());
  }

  @Test
  void relationshipNeedsItsEdgeAndLeftSideButNotItsRightSide() {
    // The "->" here is a bare token, not an EDGE node, so the relationship has no edge child.
    PuppetRelationship relationship = (PuppetRelationship)n(RELATIONSHIP, n(RELATIONSHIP_LEFT_SIDE, token("File['a']")), token("->")).getPsi();
    assertEquals("File['a']", relationship.getRelationshipLeftSide().getText());
    // The right side is optional and absent, so null is returned.
    assertNull(relationship.getRelationshipRightSide());
    // The edge is mandatory, so reading it throws.
    assertThrows(IllegalStateException.class, relationship::getEdge);

    // File['a'] -> File['b'], with its edge; a parameter with its name
    PuppetRelationship full = (PuppetRelationship)n(RELATIONSHIP, n(RELATIONSHIP_LEFT_SIDE, token("File['a']")), n(EDGE, token("->")),
                                                    n(RELATIONSHIP_RIGHT_SIDE, token("File['b']"))).getPsi();
    // Wrapped in an EDGE node, the same text is found.
    assertEquals("->", full.getEdge().getText());
    PuppetResourceParameter parameter = (PuppetResourceParameter)n(RESOURCE_PARAMETER, n(PARAMETER_NAME, token("ensure")), token(" => present")).getPsi();
    assertEquals("ensure", parameter.getParameterName().getText());
  }

  @Test
  void puppetVisitorsGetTheTypedCallbackOthersTheGenericOne() {
    List<String> visited = new ArrayList<>();
    PuppetVisitor visitor = new PuppetVisitor() {
      @Override public void visitSelectorValue(PuppetSelectorValue o) { visited.add("selectorValue"); }
      @Override public void visitRegExp(PuppetRegExp o) { visited.add("regExp"); }
    };
    // Selector value and regular expression nodes reach the two overridden callbacks.
    n(SELECTOR_VALUE).getPsi().accept(visitor);
    n(REG_EXP, token("/^web/")).getPsi().accept(visitor);
    // visitResource is not overridden, so nothing is recorded for this node.
    n(RESOURCE).getPsi().accept(visitor);
    // A visitor that is not a PuppetVisitor gets the generic visitElement call, giving the final
    // "element" entry.
    n(RESOURCE).getPsi().accept(new com.intellij.psi.PsiElementVisitor() {
      @Override public void visitElement(PsiElement element) { visited.add("element"); }
    });
    assertEquals(List.of("selectorValue", "regExp", "element"), visited);
  }
}
