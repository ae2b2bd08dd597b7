// Stand-in for the host: the Spring Web Flow plug-in's diagram colours and labels.
package com.intellij.spring.webflow.diagram;

import com.intellij.ui.SimpleColoredText;
import com.intellij.ui.SimpleTextAttributes;

import java.awt.Color;

public interface WebflowDiagramPresentationConstants {
  Color NODE_EVENT_COLOR = new Color(0xE6, 0xE6, 0xFA);
  Color NODE_GLOBAL_TRANSITIONS_COLOR = new Color(0xF0, 0xF0, 0xF0);
  String LABEL_ASSIGNMENT_OPERATOR = " = ";
  SimpleColoredText INVALID_SIMPLE_COLORED_TEXT = new SimpleColoredText("<invalid>", SimpleTextAttributes.ERROR_ATTRIBUTES);
}
