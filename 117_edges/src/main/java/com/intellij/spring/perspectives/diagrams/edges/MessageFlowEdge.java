/*
 * Builds diagram edges for message flow between two Spring element nodes. Every constructor chains
 * into the five-argument one, which picks the dependency type and hands the nodes, identifying
 * element and label to SpringNavigatableEdge.
 */
package com.intellij.spring.perspectives.diagrams.edges;

import com.intellij.diagram.DiagramNode;
import com.intellij.psi.PsiElement;
import com.intellij.spring.perspectives.diagrams.SpringDependencyType;
import com.intellij.spring.perspectives.diagrams.beans.SpringElementWrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessageFlowEdge extends SpringNavigatableEdge {

  /**
   * Known flow with no label: the call passes false, and that constructor then supplies a null
   * label.
   */
  public MessageFlowEdge(final DiagramNode<SpringElementWrapper> source,
                         final DiagramNode<SpringElementWrapper> target,
                         @Nullable final PsiElement identifyingElement) {
    this(source, target, identifyingElement, false);
  }

  /**
   * Labelled flow that is always treated as known.
   */
  public MessageFlowEdge(final DiagramNode<SpringElementWrapper> source,
                         final DiagramNode<SpringElementWrapper> target,
                         @Nullable final PsiElement identifyingElement,
                         @NotNull String label) {
    this(source, target, identifyingElement, label, false);
  }

  public MessageFlowEdge(final DiagramNode<SpringElementWrapper> source,
                         final DiagramNode<SpringElementWrapper> target,
                         @Nullable final PsiElement identifyingElement,
                         boolean isUnknown) {
    // A null label here is allowed by the @Nullable parameter of the full constructor.
    this(source, target, identifyingElement, null, isUnknown);
  }

  public MessageFlowEdge(final DiagramNode<SpringElementWrapper> source,
                         final DiagramNode<SpringElementWrapper> target,
                         @Nullable final PsiElement identifyingElement,
                         @Nullable String label,
                         boolean isUnknown) {
    // isUnknown only chooses between MESSAGE_FLOW_UNKNOWN and MESSAGE_FLOW; the other arguments
    // pass through unchanged.
    super(source, target, isUnknown ?
                          SpringDependencyType.MESSAGE_FLOW_UNKNOWN : SpringDependencyType.MESSAGE_FLOW, identifyingElement, label);
  }
}
