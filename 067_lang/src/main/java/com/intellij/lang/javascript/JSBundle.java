/*
 * Deprecated alias that forwards to JavaScriptBundle.
 */
package com.intellij.lang.javascript;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * @deprecated use {@link JavaScriptBundle}
 */
@Deprecated
public class JSBundle {
  /**
   * Passes key and params unchanged to JavaScriptBundle.message, so both classes return the same
   * localized text for a key.
   */
  public static @NotNull String message(@NotNull @PropertyKey(resourceBundle = JavaScriptBundle.BUNDLE) String key,
                                                   Object @NotNull... params) {
    return JavaScriptBundle.message(key, params);
  }
}
