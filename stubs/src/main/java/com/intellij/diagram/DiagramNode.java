// Stand-in for the host: a node of a diagram.
package com.intellij.diagram;

import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface DiagramNode<T> extends UserDataHolder {
  @NotNull T getIdentifyingElement();

  @NotNull DiagramProvider<T> getProvider();

  default @Nullable Icon getIcon() {
    return null;
  }

  default @Nullable String getTooltip() {
    return null;
  }
}
