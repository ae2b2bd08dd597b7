/*
 * Resolves localized Spring Cloud message strings from the messages.SpringCloudBundle resource
 * bundle through one shared bundle instance, which is created when the class loads.
 */
package com.intellij.spring.boot.cloud;

import com.intellij.AbstractBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class SpringCloudBundle extends AbstractBundle {
  @NonNls
  private final static String PATH_TO_BUNDLE = "messages.SpringCloudBundle";
  private static final SpringCloudBundle ourInstance = new SpringCloudBundle();

  private SpringCloudBundle() {
    super(PATH_TO_BUNDLE);
  }

  /**
   * Formats the bundle text for key with params; the PropertyKey annotation lets the IDE check
   * that key exists in that bundle.
   */
  public static String message(@NotNull @PropertyKey(resourceBundle = PATH_TO_BUNDLE) String key, @NotNull Object... params) {
    return ourInstance.getMessage(key, params);
  }
}
