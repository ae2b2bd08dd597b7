// Stand-in for the host: the core language messages of the host.
package com.intellij.lang;

import com.intellij.AbstractBundle;
import org.jetbrains.annotations.NotNull;

public final class LangCoreBundle extends AbstractBundle {
  private static final LangCoreBundle ourInstance = new LangCoreBundle();

  private LangCoreBundle() {
    super("messages.LangCoreBundle");
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return ourInstance.getMessage(key, params);
  }
}
