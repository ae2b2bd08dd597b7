/*
 * Looks up build messages by key in one resource bundle and fills their placeholders with
 * MessageFormat.
 */
package com.intellij.lang.aspectj.build;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the AspectJ build-process builders.
 */
public final class AjJpsBundle {
  private static final String BUNDLE = "messages.AjJpsBundle";

  private AjJpsBundle() {
  }

  public static @NotNull String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    // An unknown key throws MissingResourceException rather than returning a fallback.
    return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), params);
  }
}
