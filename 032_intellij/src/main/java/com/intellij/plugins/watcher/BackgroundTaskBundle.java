/*
 * Looks up a file-watcher message by key in the BackgroundTaskBundle resource bundle and fills its
 * {0}-style placeholders with the given parameters through MessageFormat.
 */
package com.intellij.plugins.watcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the file watchers.
 */
public final class BackgroundTaskBundle {
  private static final String BUNDLE = "messages.BackgroundTaskBundle";

  private BackgroundTaskBundle() {
  }

  public static @NotNull String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    // A key missing from the bundle makes getString throw.
    return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), params);
  }
}
