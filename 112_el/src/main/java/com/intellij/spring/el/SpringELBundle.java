/*
 * Localized messages of the Spring EL support, read from one resource bundle through a single
 * shared instance.
 */
package com.intellij.spring.el;

import com.intellij.AbstractBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class SpringELBundle extends AbstractBundle {
  @NonNls
  private static final String PATH_TO_BUNDLE = "messages.SpringELBundle";
  private static final SpringELBundle ourInstance = new SpringELBundle();

  private SpringELBundle() {
    super(PATH_TO_BUNDLE);
  }

  public static String message(@NotNull @PropertyKey(resourceBundle = PATH_TO_BUNDLE) String key, @NotNull Object... params) {
    // Looks up key and fills in params; the PropertyKey annotation checks keys against the bundle.
    return ourInstance.getMessage(key, params);
  }
}
