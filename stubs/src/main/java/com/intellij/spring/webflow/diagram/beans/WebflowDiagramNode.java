// Stand-in for the host: the Spring Web Flow plug-in's diagram node.
package com.intellij.spring.webflow.diagram.beans;

import com.intellij.diagram.DiagramNodeBase;
import com.intellij.diagram.DiagramProvider;
import com.intellij.spring.webflow.diagram.beans.wrappers.WebflowElementWrapper;
import org.jetbrains.annotations.NotNull;

public class WebflowDiagramNode extends DiagramNodeBase<WebflowElementWrapper> {
  private final WebflowElementWrapper myElement;

  public WebflowDiagramNode(@NotNull WebflowElementWrapper element, @NotNull DiagramProvider<WebflowElementWrapper> provider) {
    super(provider);
    myElement = element;
  }

  @Override
  public @NotNull WebflowElementWrapper getIdentifyingElement() {
    return myElement;
  }

  @Override
  public String getTooltip() {
    return myElement.getName();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof WebflowDiagramNode && myElement.equals(((WebflowDiagramNode)o).myElement);
  }

  @Override
  public int hashCode() {
    return myElement.hashCode();
  }
}
