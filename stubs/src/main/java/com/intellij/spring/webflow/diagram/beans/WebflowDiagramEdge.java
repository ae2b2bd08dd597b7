// Stand-in for the host: the Spring Web Flow plug-in's diagram edge.
package com.intellij.spring.webflow.diagram.beans;

import com.intellij.diagram.DiagramEdgeBase;
import com.intellij.diagram.DiagramNode;
import com.intellij.spring.webflow.diagram.beans.wrappers.WebflowElementWrapper;
import com.intellij.util.xml.DomElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

public class WebflowDiagramEdge extends DiagramEdgeBase<WebflowElementWrapper> {
  private final DomElement myDefiningElement;
  private final WebflowEdgeType myType;
  private final String myCustomInfo;

  public WebflowDiagramEdge(@NotNull DiagramNode<WebflowElementWrapper> source, @NotNull DiagramNode<WebflowElementWrapper> target,
                            @Nullable DomElement definingElement, @NotNull WebflowEdgeType type, @Nullable String customInfo) {
    super(source, target);
    myDefiningElement = definingElement;
    myType = type;
    myCustomInfo = customInfo;
  }

  public @NotNull WebflowEdgeType getType() {
    return myType;
  }

  public @Nullable String getCustomInfo() {
    return myCustomInfo;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof WebflowDiagramEdge)) return false;
    WebflowDiagramEdge edge = (WebflowDiagramEdge)o;
    return getSource().equals(edge.getSource()) && getTarget().equals(edge.getTarget()) && myType == edge.myType &&
           Objects.equals(myDefiningElement, edge.myDefiningElement) && Objects.equals(myCustomInfo, edge.myCustomInfo);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getSource(), getTarget(), myType, myCustomInfo);
  }
}
