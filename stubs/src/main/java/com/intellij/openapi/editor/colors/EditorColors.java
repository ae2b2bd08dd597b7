// Stand-in for the host: the keys of the editor's colours.
package com.intellij.openapi.editor.colors;

public interface EditorColors {
  /** The global scheme's colours of these keys: a light grey gutter and a pale yellow caret row. */
  ColorKey GUTTER_BACKGROUND = ColorKey.createColorKey("GUTTER_BACKGROUND", new java.awt.Color(0xF2F2F2));
  ColorKey CARET_ROW_COLOR = ColorKey.createColorKey("CARET_ROW_COLOR", new java.awt.Color(0xFFFBE0));
}
