/*
 * Looks up inspection message texts through one shared bundle instance that reads the BUNDLE
 * resource, filling each message's placeholders from the given parameters.
 */
package com.ixretro.inspectjs;

import com.intellij.DynamicBundle;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Localized messages of the JavaScript inspections, loaded from BUNDLE.
 */
public final class InspectionJSBundle extends DynamicBundle {
  @NonNls
  public static final String BUNDLE = "messages.InspectionJSBundle";
  private static final InspectionJSBundle INSTANCE = new InspectionJSBundle();

  private InspectionJSBundle() {
    super(BUNDLE);
  }

  /**
   * The PropertyKey annotation ties every key passed here to an entry of BUNDLE.
   */
  public static @NotNull String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
