// Stand-in for the host: names, tooltips and items of the elements of a diagram.
package com.intellij.diagram;

import com.intellij.diagram.presentation.DiagramState;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.ui.SimpleColoredText;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface DiagramElementManager<T> {
  @Nullable T findInDataContext(DataContext context);

  boolean isAcceptableAsNode(Object element);

  @Nullable String getElementTitle(T element);

  @Nullable String getNodeTooltip(T element);

  default Object[] getNodeItems(T parent) {
    return new Object[0];
  }

  default @Nullable SimpleColoredText getItemName(Object element, DiagramState presentation) {
    return null;
  }

  default @Nullable Icon getItemIcon(Object element, DiagramState presentation) {
    return null;
  }

  Object[] EMPTY_ARRAY = new Object[0];
}
