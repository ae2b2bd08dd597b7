/*
 * Looks up JavaScript intention messages through one shared bundle instance and fills each message
 * with its parameters.
 */
package org.intellij.idea.lang.javascript.intention;

import com.intellij.DynamicBundle;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Localized messages of the JavaScript intentions, loaded from BUNDLE.
 */
public final class JSIntentionBundle extends DynamicBundle {
  @NonNls
  public static final String BUNDLE = "messages.JSIntentionBundle";
  private static final JSIntentionBundle INSTANCE = new JSIntentionBundle();

  private JSIntentionBundle() {
    super(BUNDLE);
  }

  /**
   * The PropertyKey annotation checks the key against BUNDLE; params fill the placeholders of the
   * message pattern.
   */
  public static @NotNull String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
