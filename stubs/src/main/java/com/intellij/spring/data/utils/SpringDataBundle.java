// Stand-in for the host: the Spring Data plug-in's messages.
package com.intellij.spring.data.utils;

import com.intellij.AbstractBundle;
import org.jetbrains.annotations.NotNull;

public final class SpringDataBundle extends AbstractBundle {
  private static final SpringDataBundle ourInstance = new SpringDataBundle();

  private SpringDataBundle() {
    super("messages.SpringDataBundle");
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return ourInstance.getMessage(key, params);
  }
}
