// Stand-in for the host: the keys of the editor's colours.
package com.intellij.openapi.editor.colors;

public interface EditorColors {
  ColorKey GUTTER_BACKGROUND = ColorKey.createColorKey("GUTTER_BACKGROUND", null);
  ColorKey CARET_ROW_COLOR = ColorKey.createColorKey("CARET_ROW_COLOR", null);
}
