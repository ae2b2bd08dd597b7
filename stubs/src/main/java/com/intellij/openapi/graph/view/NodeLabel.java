// Stand-in for the host: a text label of a graph node.
package com.intellij.openapi.graph.view;

import java.awt.Color;

public class NodeLabel {
  private String myText;
  private Color myTextColor;
  private SmartNodeLabelModel myModel;
  private Object myModelParameter;

  public void setLabelModel(SmartNodeLabelModel model, Object parameter) {
    myModel = model;
    myModelParameter = parameter;
  }

  public void setText(String text) {
    myText = text;
  }

  public String getText() {
    return myText;
  }

  public void setTextColor(Color color) {
    myTextColor = color;
  }
}
