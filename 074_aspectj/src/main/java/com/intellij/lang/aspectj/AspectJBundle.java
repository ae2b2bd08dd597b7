/*
 * Looks up AspectJ messages by key in the messages.AspectJBundle resource bundle and fills in
 * their parameters with MessageFormat.
 */
package com.intellij.lang.aspectj;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the AspectJ support in the IDE.
 */
public final class AspectJBundle {
  private static final String BUNDLE = "messages.AspectJBundle";

  private AspectJBundle() {
  }

  public static @NotNull String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    // If the key is missing from the bundle, getString throws instead of returning a fallback
    // text.
    return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), params);
  }
}
