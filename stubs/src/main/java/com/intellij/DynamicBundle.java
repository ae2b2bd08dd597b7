// Stand-in for the host: the base of message bundles that follow the IDE's language.
package com.intellij;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class DynamicBundle {
  public static @NotNull Locale getLocale() {
    return Locale.getDefault();
  }
}
