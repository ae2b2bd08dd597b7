/*
 * Looks up a message pattern by key in the database resource bundle and fills in its parameters
 * with MessageFormat.
 */
package com.intellij.database;

import org.jetbrains.annotations.NotNull;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the database support, from {@code messages/DatabaseBundle.properties}.
 */
public final class DatabaseMessages {
  private static final String BUNDLE = "messages.DatabaseBundle";

  private DatabaseMessages() {
  }

  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    String pattern = ResourceBundle.getBundle(BUNDLE).getString(key);
    // Without parameters the pattern comes back as is, so apostrophes and braces in it are not
    // treated as MessageFormat syntax.
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
