/*
 * Formats Spring Web Services messages from the resource bundle at PATH_TO_BUNDLE through one
 * shared instance, which is created eagerly along with the class.
 */
package com.intellij.spring.ws;

import com.intellij.AbstractBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the Spring Web Services support.
 */
public class SpringWebServicesBundle extends AbstractBundle {
  @NonNls private static final String PATH_TO_BUNDLE = "messages.SpringWebServicesBundle";
  private static final SpringWebServicesBundle ourInstance = new SpringWebServicesBundle();

  private SpringWebServicesBundle() {
    super(PATH_TO_BUNDLE);
  }

  /**
   * PropertyKey lets the IDE check each key against that same bundle.
   */
  public static String message(@NotNull @PropertyKey(resourceBundle = PATH_TO_BUNDLE) String key, @NotNull Object... params) {
    return ourInstance.getMessage(key, params);
  }
}
