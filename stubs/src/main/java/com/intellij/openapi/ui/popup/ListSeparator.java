// Stand-in for the host: a titled separator in a list popup.
package com.intellij.openapi.ui.popup;

public class ListSeparator {
  private final String myText;

  public ListSeparator(String text) {
    myText = text;
  }

  public String getText() {
    return myText;
  }
}
