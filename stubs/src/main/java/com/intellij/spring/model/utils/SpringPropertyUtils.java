// Stand-in for the host: helpers for Spring bean properties.
package com.intellij.spring.model.utils;

import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.xml.beans.SpringPropertyDefinition;
import com.intellij.util.xml.GenericDomValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SpringPropertyUtils {
  private SpringPropertyUtils() {
  }

  public static @Nullable SpringPropertyDefinition findPropertyByName(@NotNull CommonSpringBean bean, @NotNull String propertyName) {
    return null;
  }

  /** Whether the value belongs to the named property of a bean of one of the classes (the stand-in host knows no bean classes). */
  public static boolean isSpecificProperty(@NotNull GenericDomValue value, @NotNull String propertyName, String @NotNull ... classNames) {
    return false;
  }
}
