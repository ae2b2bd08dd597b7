// Stand-in for the host: the tabs of a tool window.
package com.intellij.ui.content;

import org.jetbrains.annotations.NotNull;

public interface ContentManager {
  Content @NotNull [] getContents();

  void setSelectedContent(@NotNull Content content);
}
