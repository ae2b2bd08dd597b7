/*
 * Diagram node that wraps one SpringElementWrapper for the Spring Integration diagram. The
 * wrapper's name serves as the tooltip, its icon as the node icon, and the wrapper itself as the
 * identifying element.
 */
package com.intellij.spring.integration.diagram;

import com.intellij.diagram.DiagramNodeBase;
import com.intellij.diagram.DiagramProvider;
import com.intellij.spring.perspectives.diagrams.beans.SpringElementWrapper;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringIntegrationNode extends DiagramNodeBase<SpringElementWrapper> {


  /**
   * Set once in the constructor and never null, so the getters below need no null checks.
   */
  @NotNull
  private final SpringElementWrapper myElement;

  public SpringIntegrationNode(@NotNull final SpringElementWrapper element, @NotNull final DiagramProvider<SpringElementWrapper> provider) {
    super(provider);
    myElement = element;
  }

  /**
   * The tooltip is nullable because the wrapper's name may be null.
   */
  @Nullable
  public String getTooltip() {
    return myElement.getName();
  }

  public Icon getIcon() {
    return myElement.getIcon();
  }

  @Override
  @NotNull
  public SpringElementWrapper getIdentifyingElement() {
    return myElement;
  }

}
