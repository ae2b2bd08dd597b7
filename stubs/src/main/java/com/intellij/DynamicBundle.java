// Stand-in for the host: the base of message bundles that follow the IDE's language.
package com.intellij;

import java.util.Locale;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class DynamicBundle extends AbstractBundle {
  public DynamicBundle(@NotNull String pathToBundle) {
    super(pathToBundle);
  }

  public DynamicBundle(@NotNull Class<?> bundleClass, @NotNull String pathToBundle) {
    super(pathToBundle);
  }

  public static @NotNull Locale getLocale() {
    return Locale.getDefault();
  }

  public @NotNull Supplier<String> getLazyMessage(@NotNull String key, Object @NotNull ... params) {
    return () -> getMessage(key, params);
  }
}
