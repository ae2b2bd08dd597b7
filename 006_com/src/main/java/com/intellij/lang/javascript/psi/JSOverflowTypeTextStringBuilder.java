package com.intellij.lang.javascript.psi;

/** Collects the text of a type into a string; subclasses may write a type their own way by overriding startProcessType. */
public class JSOverflowTypeTextStringBuilder implements JSTypeTextBuilder {
  private final StringBuilder myText = new StringBuilder();

  @Override
  public JSTypeTextBuilder append(String text) {
    myText.append(text);
    return this;
  }

  @Override
  public JSTypeTextBuilder append(JSType type, JSType.TypeTextFormat format) {
    type.buildTypeText(format, this);
    return this;
  }

  /** The text collected so far. */
  public String getResult() {
    return myText.toString();
  }
}
