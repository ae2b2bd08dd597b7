// Stand-in for the host: a named colour of the editor colour scheme.
package com.intellij.openapi.editor.colors;

import java.awt.Color;

public final class ColorKey {
  private final String myName;
  private final Color myDefault;

  private ColorKey(String name, Color defaultColor) {
    myName = name;
    myDefault = defaultColor;
  }

  public static ColorKey createColorKey(String name, Color defaultColor) {
    return new ColorKey(name, defaultColor);
  }

  public Color getDefaultColor() {
    return myDefault;
  }

  @Override
  public String toString() {
    return myName;
  }
}
