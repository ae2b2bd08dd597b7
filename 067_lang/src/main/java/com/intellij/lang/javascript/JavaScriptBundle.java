/*
 * Looks up localized messages in the messages.JavaScriptBundle resource bundle through a single
 * private DynamicBundle instance.
 */
package com.intellij.lang.javascript;

import com.intellij.DynamicBundle;

import java.util.function.Supplier;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class JavaScriptBundle extends DynamicBundle {
  @NonNls
  public static final String BUNDLE = "messages.JavaScriptBundle";
  private static final JavaScriptBundle INSTANCE = new JavaScriptBundle();

  private JavaScriptBundle() {
    super(BUNDLE);
  }

  public static @NotNull String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    // Resolves and formats the text immediately.
    return INSTANCE.getMessage(key, params);
  }

  public static @NotNull Supplier<String> messagePointer(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key,
                                                         Object @NotNull ... params) {
    // Returns a Supplier that resolves the text only when get is called, not at the time this
    // method is called.
    return INSTANCE.getLazyMessage(key, params);
  }
}
