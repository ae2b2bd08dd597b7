// Stand-in for the host: the Spring Web Flow plug-in's diagram colours.
package com.intellij.spring.webflow.diagram.managers;

import com.intellij.openapi.util.Key;

import java.awt.Color;

public class WebflowDiagramColorManager {
  public static final Key<Color> CUSTOM_NODE_HEADER_COLOR = Key.create("CUSTOM_NODE_HEADER_COLOR");
}
