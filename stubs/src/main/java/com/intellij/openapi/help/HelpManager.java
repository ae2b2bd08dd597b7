// Stand-in for the host: opens the help page of a topic (no help is shown here).
package com.intellij.openapi.help;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HelpManager {
  private static final HelpManager INSTANCE = new HelpManager();

  public static @NotNull HelpManager getInstance() {
    return INSTANCE;
  }

  public void invokeHelp(@Nullable String id) {
  }
}
