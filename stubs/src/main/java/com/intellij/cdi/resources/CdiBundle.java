// Stand-in for the host: the CDI plug-in's messages.
package com.intellij.cdi.resources;

import com.intellij.AbstractBundle;
import org.jetbrains.annotations.NotNull;

public final class CdiBundle extends AbstractBundle {
  private static final CdiBundle ourInstance = new CdiBundle();

  private CdiBundle() {
    super("messages.CdiBundle");
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return ourInstance.getMessage(key, params);
  }
}
