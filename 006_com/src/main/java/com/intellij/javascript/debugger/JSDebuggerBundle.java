/*
 * Looks up the JavaScript debugger's message texts by key in a resource bundle and fills their
 * {0}-style placeholders through MessageFormat.
 */
package com.intellij.javascript.debugger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the JavaScript debugger.
 */
public final class JSDebuggerBundle {
  private static final String BUNDLE = "messages.JSDebuggerBundle";

  private JSDebuggerBundle() {
  }

  public static @NotNull String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    // A key missing from the bundle makes getString throw MissingResourceException rather than
    // return a fallback text.
    return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), params);
  }
}
