// Stand-in for the host: the Ruby plug-in's message bundle (answers the key).
package org.jetbrains.plugins.ruby;

import org.jetbrains.annotations.NotNull;

public final class RBundle {
  private RBundle() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }

  public static @NotNull String link(@NotNull String url, @NotNull String textKey) {
    return "<a href=\"" + url + "\">" + message(textKey) + "</a>";
  }
}
