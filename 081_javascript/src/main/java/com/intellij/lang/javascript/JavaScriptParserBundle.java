/*
 * Looks up localized parser messages by key from the messages.JavaScriptParserBundle resource
 * bundle, formatting them with the given parameters.
 */
package com.intellij.lang.javascript;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the JavaScript parser and of the language features it names.
 */
public final class JavaScriptParserBundle {
  @NonNls public static final String BUNDLE = "messages.JavaScriptParserBundle";
  /**
   * The bundle is created once per class load and shared by every message call.
   */
  private static final DynamicBundle INSTANCE = new DynamicBundle(JavaScriptParserBundle.class, BUNDLE);

  private JavaScriptParserBundle() {
  }

  /**
   * The PropertyKey annotation lets the IDE check that keys exist in the bundle.
   */
  public static @NotNull String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
