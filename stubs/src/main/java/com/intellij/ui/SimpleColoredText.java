// Stand-in for the host: a text made of styled fragments.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

public class SimpleColoredText {
  private final List<String> myTexts = new ArrayList<>();
  private final List<SimpleTextAttributes> myAttributes = new ArrayList<>();

  public SimpleColoredText() {
  }

  public SimpleColoredText(String fragment, SimpleTextAttributes attributes) {
    append(fragment, attributes);
  }

  public void append(String fragment, SimpleTextAttributes attributes) {
    myTexts.add(fragment);
    myAttributes.add(attributes);
  }

  public List<String> getTexts() {
    return myTexts;
  }

  public List<SimpleTextAttributes> getAttributes() {
    return myAttributes;
  }

  @Override
  public String toString() {
    return String.join("", myTexts);
  }
}
