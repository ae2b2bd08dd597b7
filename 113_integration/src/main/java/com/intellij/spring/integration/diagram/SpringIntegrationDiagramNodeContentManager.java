package com.intellij.spring.integration.diagram;

import com.intellij.diagram.AbstractDiagramNodeContentManager;
import com.intellij.diagram.DiagramCategory;

import icons.SpringIntegrationIcons;

/**
 * Node content of the Spring Integration diagram: one category that shows bean names under the
 * nodes.
 */
public class SpringIntegrationDiagramNodeContentManager extends AbstractDiagramNodeContentManager {
  public static final DiagramCategory SHOW_LABELS = new DiagramCategory("Show Bean Names", SpringIntegrationIcons.SpringIntegration, false);

  @Override
  public DiagramCategory[] getContentCategories() {
    return new DiagramCategory[]{SHOW_LABELS};
  }
}
