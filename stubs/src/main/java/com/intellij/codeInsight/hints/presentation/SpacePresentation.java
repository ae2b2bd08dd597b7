// Stand-in for the host: an empty gap of the given size; here it has no text.
package com.intellij.codeInsight.hints.presentation;

public class SpacePresentation implements InlayPresentation {
  public SpacePresentation(int width, int height) {
  }

  @Override
  public String toString() {
    return "";
  }
}
