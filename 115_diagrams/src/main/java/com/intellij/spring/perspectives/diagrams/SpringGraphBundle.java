/*
 * Gives access to localized strings from the SpringGraphBundle resource bundle through one eagerly
 * created shared instance; message looks up a key, checked against that bundle by the PropertyKey
 * annotation, and fills in the params.
 */
package com.intellij.spring.perspectives.diagrams;

import com.intellij.AbstractBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class SpringGraphBundle extends AbstractBundle {
  @NonNls private static final String PATH_TO_BUNDLE = "SpringGraphBundle";
  private static final SpringGraphBundle ourInstance = new SpringGraphBundle();

  private SpringGraphBundle() {
    super(PATH_TO_BUNDLE);
  }

  public static String message(@NotNull @PropertyKey(resourceBundle = PATH_TO_BUNDLE) String key, @NotNull Object... params) {
    return ourInstance.getMessage(key, params);
  }

}
