// Stand-in for the host: a component that shows a hint while it is empty.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

public interface ComponentWithEmptyText {
  @NotNull StatusText getEmptyText();
}
