// Stand-in for the host: Ruby naming conventions (CamelCase constant names, under_score file names).
package org.jetbrains.plugins.ruby.utils;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public final class NamingConventions {
  private NamingConventions() {
  }

  /** "FooBar" gives "foo_bar", "HTTPServer" gives "http_server". */
  public static @NotNull String toUnderscoreCase(@NotNull String name) {
    return name.replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
      .replaceAll("([a-z\\d])([A-Z])", "$1_$2")
      .toLowerCase(Locale.ROOT);
  }

  /** "chat_room" gives "ChatRoom". */
  public static @NotNull String toCamelCase(@NotNull String name) {
    StringBuilder result = new StringBuilder(name.length());
    boolean upper = true;
    for (char c : name.toCharArray()) {
      if (c == '_') {
        upper = true;
      }
      else {
        result.append(upper ? Character.toUpperCase(c) : c);
        upper = false;
      }
    }
    return result.toString();
  }
}
