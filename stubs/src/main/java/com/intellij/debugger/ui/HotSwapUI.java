// Stand-in for the host: offers to reload changed classes in a debugged program.
package com.intellij.debugger.ui;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class HotSwapUI {
  public static @NotNull HotSwapUI getInstance(@NotNull Project project) {
    return project.getService(HotSwapUI.class);
  }

  public void dontPerformHotswapAfterThisCompilation() {
  }
}
