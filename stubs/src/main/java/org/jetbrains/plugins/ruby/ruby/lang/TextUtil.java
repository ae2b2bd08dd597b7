// Stand-in for the host: the Ruby engine's name checks.
package org.jetbrains.plugins.ruby.ruby.lang;

import org.jetbrains.annotations.Nullable;

public final class TextUtil {
  private TextUtil() {
  }

  /** A Ruby identifier: a letter or underscore, then letters, digits or underscores. */
  public static boolean isCID(@Nullable String text) {
    return text != null && text.matches("[A-Za-z_][A-Za-z0-9_]*");
  }

  /** The text with its first character in lower case. */
  public static @org.jetbrains.annotations.NotNull String decapitalize(@org.jetbrains.annotations.NotNull String text) {
    return text.isEmpty() ? text : Character.toLowerCase(text.charAt(0)) + text.substring(1);
  }
}
