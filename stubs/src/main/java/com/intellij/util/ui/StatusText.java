// Stand-in for the host: the text shown in an empty list or tree.
package com.intellij.util.ui;

public class StatusText {
  private String myText = "";

  public StatusText setText(String text) {
    myText = text;
    return this;
  }

  public String getText() {
    return myText;
  }

  public StatusText clear() {
    myText = "";
    return this;
  }

  /** Appends a fragment; headless, the listener of a link fragment is never called. */
  public StatusText appendText(String text, com.intellij.ui.SimpleTextAttributes attributes, java.awt.event.ActionListener listener) {
    myText = myText + text;
    return this;
  }
}
