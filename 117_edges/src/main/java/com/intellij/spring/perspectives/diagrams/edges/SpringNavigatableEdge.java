/*
 * Models a diagram edge between two Spring element nodes that also records a dependency type, an
 * optional PSI element to navigate to and an optional label. All five values take part in equality
 * and hashing, so edges that share both ends but differ in type, element or label stay distinct.
 */
package com.intellij.spring.perspectives.diagrams.edges;

import com.intellij.diagram.DiagramEdgeBase;
import com.intellij.diagram.DiagramNode;
import com.intellij.psi.PsiElement;
import com.intellij.spring.perspectives.diagrams.SpringDependencyType;
import com.intellij.spring.perspectives.diagrams.beans.SpringElementWrapper;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Spring diagram edge of one dependency type that can navigate to the PSI element it comes from
 * (for example the XML attribute naming the target), with an optional label.
 */
public class SpringNavigatableEdge extends DiagramEdgeBase<SpringElementWrapper> {
  private final SpringDependencyType myType;
  private final PsiElement myIdentifyingElement;
  private final String myLabel;

  public SpringNavigatableEdge(@NotNull DiagramNode<SpringElementWrapper> source,
                               @NotNull DiagramNode<SpringElementWrapper> target,
                               @NotNull SpringDependencyType type,
                               @Nullable PsiElement identifyingElement,
                               @Nullable String label) {
    super(source, target);
    myType = type;
    myIdentifyingElement = identifyingElement;
    myLabel = label;
  }

  @NotNull
  public SpringDependencyType getType() {
    return myType;
  }

  @Nullable
  public PsiElement getIdentifyingPsiElement() {
    return myIdentifyingElement;
  }

  @Nullable
  public String getLabel() {
    return myLabel;
  }

  /**
   * Ends are compared with equals and the type by identity, since enum constants are unique. The
   * nullable element and label go through Objects.equals, so two nulls match.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SpringNavigatableEdge)) return false;
    SpringNavigatableEdge edge = (SpringNavigatableEdge)o;
    return getSource().equals(edge.getSource()) && getTarget().equals(edge.getTarget()) && myType == edge.myType &&
           Objects.equals(myIdentifyingElement, edge.myIdentifyingElement) && Objects.equals(myLabel, edge.myLabel);
  }

  @Override
  public int hashCode() {
    // Hashes the same five values that equals compares, so equal edges always share a hash code.
    return Objects.hash(getSource(), getTarget(), myType, myIdentifyingElement, myLabel);
  }
}
