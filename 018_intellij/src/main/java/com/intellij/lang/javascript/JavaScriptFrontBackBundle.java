/*
 * Looks up localized messages in the messages.JavaScriptFrontBackBundle resource bundle through
 * one shared DynamicBundle. message fills the key's text with the given parameters. The
 * PropertyKey annotation lets the IDE check keys against that bundle.
 */
package com.intellij.lang.javascript;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the JavaScript file types and dialects.
 */
public final class JavaScriptFrontBackBundle {
  @NonNls public static final String BUNDLE = "messages.JavaScriptFrontBackBundle";
  private static final DynamicBundle INSTANCE = new DynamicBundle(JavaScriptFrontBackBundle.class, BUNDLE);

  private JavaScriptFrontBackBundle() {
  }

  public static @NotNull String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
