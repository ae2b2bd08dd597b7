// Stand-in for the host: the Spring Web Flow plug-in's diagram node contents.
package com.intellij.spring.webflow.diagram.managers;

import com.intellij.diagram.DiagramCategory;

public class WebflowNodeContentManager {
  public static final DiagramCategory DETAILS = new DiagramCategory("Details", null, true);
}
