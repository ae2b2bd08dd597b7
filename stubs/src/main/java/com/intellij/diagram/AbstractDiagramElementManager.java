// Stand-in for the host: the usual base of a diagram element manager.
package com.intellij.diagram;

import com.intellij.ui.SimpleTextAttributes;

public abstract class AbstractDiagramElementManager<T> implements DiagramElementManager<T> {
  public static final SimpleTextAttributes DEFAULT_TITLE_ATTR = new SimpleTextAttributes(SimpleTextAttributes.STYLE_BOLD, null);
  public static final SimpleTextAttributes DEFAULT_TEXT_ATTR = SimpleTextAttributes.REGULAR_ATTRIBUTES;

  public @org.jetbrains.annotations.Nullable com.intellij.ui.SimpleColoredText getItemType(Object element) {
    return null;
  }
}
