// Stand-in for the host: the painter of a gutter mark.
package com.intellij.openapi.editor.markup;

public abstract class GutterIconRenderer {
  public enum Alignment { LEFT, RIGHT, CENTER }

  public abstract @org.jetbrains.annotations.NotNull javax.swing.Icon getIcon();
}
