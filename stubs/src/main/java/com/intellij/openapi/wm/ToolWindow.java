// Stand-in for the host: a tool window (the host here shows none).
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;
import org.jetbrains.annotations.NotNull;

public interface ToolWindow {
  @NotNull ContentManager getContentManager();
}
