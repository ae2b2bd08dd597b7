/*
 * Checks the four MessageFlowEdge constructors. Plain and labelled edges get MESSAGE_FLOW, and the
 * forms with a trailing true flag get MESSAGE_FLOW_UNKNOWN. The label is null unless one is
 * passed, and the plain edge hands back its source, target and attribute.
 */
package com.intellij.spring.perspectives.diagrams.edges;

import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramProvider;
import com.intellij.psi.PsiElement;
import com.intellij.spring.perspectives.diagrams.SpringDependencyType;
import com.intellij.spring.perspectives.diagrams.beans.SpringElementWrapper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class MessageFlowEdgeTest {
  /**
   * The nodes carry no element and no provider, since the edge only stores and returns them, so
   * the same two nodes serve every constructor.
   */
  private static DiagramNode<SpringElementWrapper> node() {
    return new DiagramNode<>() {
      @Override
      public SpringElementWrapper getIdentifyingElement() {
        return null;
      }

      @Override
      public DiagramProvider<SpringElementWrapper> getProvider() {
        return null;
      }
    };
  }

  @Test
  void constructorsPickTypeAndLabel() {
    DiagramNode<SpringElementWrapper> source = node(), target = node();
    // An anonymous element with no overrides is enough, because the edge only hands it back and
    // the test compares by identity.
    PsiElement attribute = new PsiElement() { };

    MessageFlowEdge plain = new MessageFlowEdge(source, target, attribute);
    assertEquals(SpringDependencyType.MESSAGE_FLOW, plain.getType());
    assertNull(plain.getLabel());
    assertSame(attribute, plain.getIdentifyingPsiElement());
    assertSame(source, plain.getSource());
    assertSame(target, plain.getTarget());

    MessageFlowEdge labelled = new MessageFlowEdge(source, target, attribute, "error-channel");
    assertEquals(SpringDependencyType.MESSAGE_FLOW, labelled.getType());
    assertEquals("error-channel", labelled.getLabel());

    // The unknown form accepts a null attribute, and its type still comes from the flag.
    assertEquals(SpringDependencyType.MESSAGE_FLOW_UNKNOWN, new MessageFlowEdge(source, target, null, true).getType());
    MessageFlowEdge unknown = new MessageFlowEdge(source, target, attribute, "x-channel", true);
    assertEquals(SpringDependencyType.MESSAGE_FLOW_UNKNOWN, unknown.getType());
    assertEquals("x-channel", unknown.getLabel());
  }
}
