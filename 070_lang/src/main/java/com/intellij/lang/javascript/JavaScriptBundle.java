/*
 * Holds the resource name of the JavaScript message bundle and a static message entry point that
 * takes a key and format parameters. The private constructor keeps other classes from creating
 * instances.
 */
package com.intellij.lang.javascript;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class JavaScriptBundle {
  @NonNls public static final String BUNDLE = "messages.JavaScriptBundle";
  private static final JavaScriptBundle INSTANCE = new JavaScriptBundle();

  private JavaScriptBundle() {
  }

  @NotNull
  @Nls
  public static String message(@NotNull String key,
                               Object @NotNull ... params) {
    return "";
  }
}
