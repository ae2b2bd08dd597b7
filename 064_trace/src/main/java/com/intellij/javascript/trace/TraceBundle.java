/*
 * Looks up spy-js tracer messages in the messages.TraceBundle resource bundle and always passes
 * them through MessageFormat.
 */
package com.intellij.javascript.trace;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the spy-js tracer.
 */
public final class TraceBundle {
  private static final String BUNDLE = "messages.TraceBundle";

  private TraceBundle() {
  }

  public static @NotNull String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    // Formatting runs even with no params, so a doubled single quote in a pattern comes out as one
    // quote.
    return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), params);
  }
}
