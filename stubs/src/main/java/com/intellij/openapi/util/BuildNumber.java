// Stand-in for the host: a build number.
package com.intellij.openapi.util;

public class BuildNumber {
  private final String myText;

  public BuildNumber(String text) {
    myText = text;
  }

  public String asString() {
    return myText;
  }
}
