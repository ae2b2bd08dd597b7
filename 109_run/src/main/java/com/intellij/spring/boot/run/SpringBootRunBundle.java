/*
 * Localized messages of the Spring Boot run support, loaded from one resource bundle through a
 * single shared instance.
 */
package com.intellij.spring.boot.run;

import com.intellij.AbstractBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class SpringBootRunBundle extends AbstractBundle {
  @NonNls
  private static final String PATH_TO_BUNDLE = "messages.SpringBootRunBundle";
  private static final SpringBootRunBundle ourInstance = new SpringBootRunBundle();

  private SpringBootRunBundle() {
    super(PATH_TO_BUNDLE);
  }

  /**
   * Formats the message under key with params. The PropertyKey annotation lets the IDE check keys
   * against the bundle.
   */
  public static String message(@NotNull @PropertyKey(resourceBundle = PATH_TO_BUNDLE) String key, @NotNull Object... params) {
    return ourInstance.getMessage(key, params);
  }
}
