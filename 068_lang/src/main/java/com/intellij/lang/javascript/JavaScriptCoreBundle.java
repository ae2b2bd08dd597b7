/*
 * Looks up messages by key in the messages.JavaScriptCoreBundle resource bundle through one shared
 * DynamicBundle.
 */
package com.intellij.lang.javascript;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the JavaScript language core: parser errors and file type names.
 */
public final class JavaScriptCoreBundle {
  @NonNls public static final String BUNDLE = "messages.JavaScriptCoreBundle";
  private static final DynamicBundle INSTANCE = new DynamicBundle(JavaScriptCoreBundle.class, BUNDLE);

  private JavaScriptCoreBundle() {
  }

  /**
   * The PropertyKey annotation ties key to BUNDLE, so the IDE can check keys; params fill the
   * message's placeholders in order.
   */
  public static @NotNull String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
