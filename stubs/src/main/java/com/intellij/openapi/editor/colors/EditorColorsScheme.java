// Stand-in for the host: a color scheme of the editor.
package com.intellij.openapi.editor.colors;

public interface EditorColorsScheme {
  /** No attributes are kept here. */
  default @org.jetbrains.annotations.NotNull com.intellij.openapi.editor.markup.TextAttributes getAttributes(TextAttributesKey key) {
    return new com.intellij.openapi.editor.markup.TextAttributes();
  }

  /** The key's colour: its default, since no scheme colours are kept here. */
  default @org.jetbrains.annotations.Nullable java.awt.Color getColor(ColorKey key) {
    return key.getDefaultColor();
  }

  /** Sets the key's colour; no scheme colours are kept here. */
  default void setColor(ColorKey key, @org.jetbrains.annotations.Nullable java.awt.Color color) {
  }
}
